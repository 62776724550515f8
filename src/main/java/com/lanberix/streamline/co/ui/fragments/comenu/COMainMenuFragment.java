/*
 * Shows the main menu as a three-column icon grid and swaps in a placeholder view when the menu is
 * empty. The presenter and event bus come from the dependency injector at construction. The views
 * are looked up in onCreateView and wired in onViewCreated, which does the first load and then
 * subscribes to menu-refresh events. Each refresh, initial or event-driven, has the presenter
 * update notifications and rebuild the item list, and item taps are handed back to the presenter.
 */
package com.lanberix.streamline.co.ui.fragments.comenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.events.MainMenuRefreshedEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

public class COMainMenuFragment extends AboveFragment implements LanberixEventSubscriber, COMenuAdapter.EventsListener {

    private RecyclerView recyclerView;
    private COMenuAdapter adapter;
    private MainMenuPresenter menuPresenter;
    private LanberixEventBus eventBus;
    private View placeholder;

    public COMainMenuFragment() {
        super(COMainMenuFragment.class);
        menuPresenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.main_menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.co_main_menu_fragment, container, false);
        recyclerView = view.findViewById(R.id.list);
        placeholder = view.findViewById(R.id.placeholder);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new COMenuAdapter(this, getActivity());
        recyclerView.setAdapter(adapter);
        // The adapter must exist before refreshMenu, which pushes the list into it; the first load
        // runs before subscribing, so the grid is filled without waiting for an event.
        refreshMenu();
        eventBus.listenEvent(this, MainMenuRefreshedEvent.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the listenEvent registration made in onViewCreated, so the bus stops delivering
        // to this fragment once it is detached.
        eventBus.unregister(this);
    }

    @Override
    public void onItemClick(MainMenuListItem item) {
        menuPresenter.forceMenuItemClick(item);
    }

    @Override
    public Class getSubscriberClass() {
        return COMainMenuFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent event) {
        // Refreshes on any delivered event without looking at its contents.
        refreshMenu();
    }

    private void refreshMenu() {
        menuPresenter.updateCONotifications();
        final List<MainMenuListItem> menu = menuPresenter.makeForCOMainMenuScreen();
        // The placeholder and the grid are toggled separately: with an empty list the placeholder
        // shows and, because the adapter then has zero items, the grid hides; a non-empty list
        // reverses both.
        ViewUtils.setVisible(placeholder, menu.isEmpty());
        adapter.update(menu);
        ViewUtils.setVisible(recyclerView, adapter.getItemCount() > 0);
    }
}
