/*
 * Runs the main menu screen: a collapsible row of hot buttons, a user header with an online status
 * dot, and a searchable bottom list. The presenter drives it: a background task registers the
 * fragment as the presenter's view, hands it the shift and safety switch listeners and asks for a
 * menu rebuild. The presenter then calls the refresh and rebuild methods, which hop onto the UI
 * thread through runIfAttached and are dropped once the fragment is detached. Views are bound in
 * onCreateView and the rebuild runnables are created in onViewCreated, so rebuild calls are meant
 * to arrive after both.
 */
package com.lanberix.streamline.ui.fragments.main_menu;

import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.core.helper.ViewAnimationHelper;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.ui.fragments.BaseFragment;
import com.lanberix.streamline.ui.listener.SingleClickListener;
import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable;
import com.lanberix.streamline.ui.widget.AvatarDrawable;
import com.lanberix.streamline.ui.widget.OnSwipeTouchListener;
import com.lanberix.streamline.ui.widget.Switch;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

/**
 * Acts as the presenter's view. Its callbacks may arrive on background threads, so each one that
 * touches widgets goes through runIfAttached.
 */
public class MainMenuFragment extends BaseFragment implements MainMenuPresenter.MainMenuView {

    @Dependency(type = ModeProviderImpl.class)
    protected ModeProvider modeProvider;

    @Dependency(type = SiteProviderImpl.class)
    protected SiteProvider siteProvider;

    @Dependency(type = MainMenuPresenterImpl.class)
    protected MainMenuPresenter presenter;

    protected RecyclerView recyclerView;
    protected MainMenuAdapter adapter;
    protected TopMenuView hotButtons;
    protected ImageView hook;
    /**
     * Starts false, meaning expanded. The hook click flips it and a swipe up sets it to true. It
     * decides whether the hook re-expands or collapses the row, and whether the swipe listener
     * gets re-attached to the scroll view.
     */
    protected boolean topPanelCollapsed;
    protected View hookContainer;
    protected View topPanel;

    protected TopPanelSwipeListener topPanelSwipeListener;

    private ScrollView topScrollView;

    private View userHeader;
    private ImageView userAvatar;
    private TextView userName;
    private View userStatusDot;
    private TextView userStatusText;
    private ObjectAnimator pulseAnimator;

    private View searchPanel;
    private EditText searchEdit;
    private View btnClearSearch;
    private View noSearchResults;
    private View bottomMenuContainer;

    /**
     * Refilters on every keystroke. It swaps the list for the empty-results view when nothing
     * matches, and shows the clear button only for a non-empty query. For example, typing a query
     * with no matches shows noSearchResults, hides recyclerView and shows the clear button.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            String query = s.toString();
            List<MainMenuListItem> filtered = presenter.getFilteredBottomMenu(query);
            adapter.updateItems(filtered);
            ViewUtils.setVisible(noSearchResults, filtered.isEmpty());
            ViewUtils.setVisible(recyclerView, !filtered.isEmpty());
            ViewUtils.setVisible(btnClearSearch, !query.isEmpty());
        }
        @Override public void afterTextChanged(Editable s) {}
    };

    public MainMenuFragment() {
        super(MainMenuFragment.class);
        // Injecting here makes the presenter and providers available before any lifecycle callback
        // runs.
        DependencyInjector.injectDependency(this);
    }

    /**
     * Created once in onViewCreated and reused by every rebuildTopMenu or rebuildBottomMenu call,
     * instead of allocating a new Runnable each time.
     */
    private Runnable rebuildTopMenuRunnable;
    private Runnable rebuildBottomMenuRunnable;
    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_menu_fragment, container, false);

        // Kept in a field because collapsing detaches it from the scroll view, and the hook click
        // attaches the same instance again.
        topPanelSwipeListener = new TopPanelSwipeListener();
        topScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        topScrollView.setOnTouchListener(topPanelSwipeListener);

        topPanel = ViewUtils.getSimpleView(view, R.id.topPanel);
        hotButtons = (TopMenuView) view.findViewById(R.id.hotButtons);
        searchPanel = view.findViewById(R.id.search_panel);
        bottomMenuContainer = view.findViewById(R.id.bottom_menu_layout);
        noSearchResults = view.findViewById(R.id.noSearchResults);

        searchEdit = (EditText) view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(searchTextWatcher);
        btnClearSearch = view.findViewById(R.id.icon_clear_search);
        // Setting empty text fires the watcher, which restores the full filtered list and hides
        // this button again.
        btnClearSearch.setOnClickListener(v -> searchEdit.setText(""));

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        PreviewHelper previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);
        adapter = new MainMenuAdapter(previewHelper);
        adapter.setOnItemClickListener(new BottomMenuClickListener());
        // Favorite toggling is handed to the presenter; the adapter does not change the item
        // itself here.
        adapter.setOnStarClickListener(item -> presenter.toggleFavorite(item));
        recyclerView.setAdapter(adapter);

        hook = ViewUtils.getImageView(view, R.id.hook);
        // The icon starts as the expanded state, matching topPanelCollapsed being false.
        hook.setImageDrawable(makeHookDrawable(false));

        hookContainer = ViewUtils.getSimpleView(view, R.id.hookContainer);
        hookContainer.setOnClickListener(new TopHookClickListener());

        userHeader   = view.findViewById(R.id.user_header);
        userAvatar   = (ImageView) view.findViewById(R.id.user_avatar);
        userName     = (TextView)  view.findViewById(R.id.user_name);
        userStatusDot  = view.findViewById(R.id.user_status_dot);
        userStatusText = (TextView)  view.findViewById(R.id.user_status_text);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built here, after onCreateView has bound every view the runnables read.
        rebuildTopMenuRunnable = new RebuildTopMenuRunnable();
        rebuildBottomMenuRunnable = new RebuildBottomMenuRunnable();

        hotButtons.setOnItemClickListener(new MenuSingleClickListener());
        // Hot buttons forward touches to the same swipe listener, so a swipe that starts on a
        // button still collapses the row.
        hotButtons.setOnItemTouchListener(topPanelSwipeListener);

        bindUserHeader();

        // The presenter setup runs off the UI thread. Anything it triggers on the view reaches
        // widgets only through runIfAttached.
        LoadInitialDataTask task = new LoadInitialDataTask();
        task.execute();
    }

    /**
     * Cancels any running pulse first, so repeated refreshes never stack several infinite
     * animators on the same dot. When the presenter returns no info, it returns before the header
     * is made visible, and the header's visibility stays as it was.
     */
    private void bindUserHeader() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }

        MainMenuPresenter.UserHeaderInfo info = presenter.getUserHeaderInfo();
        if (info == null) return;

        userName.setText(info.fullName);

        Drawable avatarIcon = new AvatarDrawable(info.fullName, ContextCompat.getColor(requireContext(), R.color.avatar_blue));
        userAvatar.setImageDrawable(avatarIcon);

        // Despite the name, this holds a resolved color int, not a resource id.
        int dotColorRes = info.online
                ? ContextCompat.getColor(requireContext(), R.color.status_online)
                : ContextCompat.getColor(requireContext(), R.color.status_offline);

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(dotColorRes);
        userStatusDot.setBackground(dot);

        userStatusText.setText(info.online ? R.string.status_online : R.string.status_offline);
        userStatusText.setTextColor(info.online
                ? ContextCompat.getColor(requireContext(), R.color.status_online)
                : ContextCompat.getColor(requireContext(), R.color.status_offline));

        // Online status dot pulses endlessly
        if (info.online) {
            // Fades alpha from 1 to 0.35 over 900 ms, then back in reverse, so one full pulse
            // cycle takes 1.8 s and repeats forever.
            pulseAnimator = ObjectAnimator.ofFloat(userStatusDot, "alpha", 1f, 0.35f);
            pulseAnimator.setDuration(900);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.start();
        } else {
            // Needed because cancelling an ObjectAnimator leaves the property at its current
            // value, so the dot could otherwise stay half faded.
            userStatusDot.setAlpha(1f);
        }

        ViewUtils.setVisible(userHeader, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The infinite animator keeps a reference to the status dot, so it is stopped together
        // with the view hierarchy.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the view so later presenter callbacks no longer reach this detached
        // fragment.
        if (presenter != null) {
            presenter.setMainMenuView(null);
        }
    }

    @Override
    public void refreshUserHeader() {
        runIfAttached(new Runnable() {
            @Override
            public void run() {
                bindUserHeader();
            }
        });
    }

    /**
     * Runs the steps in order: start listening for events, register this view, install both switch
     * listeners, then rebuild. An exception from any step is logged and the remaining steps are
     * skipped.
     */
    public final class LoadInitialDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                presenter.listenEvents();
                presenter.setMainMenuView(MainMenuFragment.this);
                presenter.setShiftCheckChangedListener(new ShiftSwitchCheckChangedListener());
                presenter.setSafetyCheckChangedListener(new SafetyCheckChangedListener());
                presenter.rebuildMenu();
            } catch (Exception e) {
                log.toError(e);
            }
            return null;
        }
    }

    /**
     * Shows a chevron-down when collapsed, as a hint that tapping expands, and a chevron-up when
     * expanded. It is white and 36 in size.
     */
    private FontDrawable makeHookDrawable(boolean collapsed) {
        String glyph = collapsed ? "chevron-down" : "chevron-up";
        FontDrawable d = new FontDrawable(requireContext(), glyph, true, false);
        d.setTextSize(36f);
        d.setTextColor(ColorStateList.valueOf(0xFFFFFFFF));
        return d;
    }

    /**
     * Drops the runnable silently when the fragment is not added or has no activity. Otherwise
     * runOnUiThread runs it at once if already on the UI thread, or posts it.
     */
    private void runIfAttached(Runnable r) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(r);
        }
    }

    /**
     * Captures the target view and item at construction, so the update applies exactly the item
     * the presenter passed in.
     */
    private class UpdateTopMenuItemRunnable implements Runnable {
        private final TopMenuView topMenuView;
        private final MainMenuListItem item;

        public UpdateTopMenuItemRunnable(TopMenuView topMenuView, MainMenuListItem item) {
            this.topMenuView = topMenuView;
            this.item = item;
        }

        @Override
        public void run() {
            topMenuView.updateItem(item);
        }

    }

    @Override
    public void refreshBottomMenu() {
        runIfAttached(new Runnable() {
            @Override
            public void run() {
                // Only redraws the adapter's current items; it does not reapply the search filter.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void refreshBottomMenuSelection(final int id) {
        runIfAttached(() -> {
            if (adapter != null) adapter.updateSelectedItem(id);
        });
    }

    @Override
    public void refreshTopMenuItem(MainMenuListItem item) {
        runIfAttached(new UpdateTopMenuItemRunnable(hotButtons, item));
    }

    @Override
    public void showWarningToast(final String message) {
        runIfAttached(new Runnable() {
            @Override
            public void run() {
                toastProvider.showWarning(message);
            }
        });
    }

    /**
     * Returns false when there is no main view.
     */
    @Override
    public boolean isOpened() {
        MainView mainView = getMainView();
        return mainView != null && mainView.isMenuShowing();
    }

    @Override
    public void onMenuOpened() {
        runIfAttached(() -> hotButtons.onMenuOpened());
    }

    @Override
    public void rebuildMenu() {
        // Posts two independent runnables, the top menu first, then the bottom.
        rebuildTopMenu();
        rebuildBottomMenu();
    }

    @Override
    public MainView getMainView() {
        return super.getMainView();
    }

    @Override
    public void rebuildTopMenu() {
        runIfAttached(rebuildTopMenuRunnable);
    }

    @Override
    public void rebuildBottomMenu() {
        runIfAttached(rebuildBottomMenuRunnable);
    }

    /**
     * An empty top menu hides both the buttons and the hook, so the collapse control disappears
     * with them. setItems runs only for a non-empty list, so a hidden row keeps its old items.
     */
    final class RebuildTopMenuRunnable implements Runnable {
        @Override
        public void run() {
            List<MainMenuListItem> list = presenter.getTopMenu();
            boolean visible = list.size() > 0;
            ViewUtils.setVisible(hotButtons, visible);
            ViewUtils.setVisible(hookContainer, visible);
            if (visible) hotButtons.setItems(list);
        }
    }

    /**
     * The search panel appears only for a fully logged user. Otherwise the query is forced to
     * empty, so leftover search text cannot filter the list. The selection is reapplied after
     * updateItems because that call replaces the items. If anything throws, the error is logged
     * and the views may be left partly updated.
     */
    final class RebuildBottomMenuRunnable implements Runnable {
        @Override
        public void run() {
            try {
                boolean logged = presenter.hasFullyLoggedUser();
                ViewUtils.setVisible(searchPanel, logged);
                String query = logged ? searchEdit.getText().toString() : "";
                List<MainMenuListItem> filtered = presenter.getFilteredBottomMenu(query);
                adapter.updateItems(filtered);
                if (presenter.getSelectedMenuItem() != null)
                    adapter.updateSelectedItem(presenter.getSelectedMenuItem().id);
                // When the presenter reports this menu, the list jumps back to its first entry.
                if (presenter.hasCOMenu() && layoutManager != null)
                    layoutManager.scrollToPosition(0);
                ViewUtils.setVisible(bottomMenuContainer, true);
                ViewUtils.setVisible(noSearchResults, filtered.isEmpty());
                ViewUtils.setVisible(recyclerView, !filtered.isEmpty());
            } catch (Exception e) {
                log.toError(e);
            }
        }
    }

    /**
     * Hot buttons carry their menu item in the view tag; clicks on views without a tag are
     * ignored.
     */
    final class MenuSingleClickListener extends SingleClickListener {
        @Override
        public void onSingleClick(View view) {
            if (view.getTag() != null) {
                presenter.onMenuItemClick((MainMenuListItem) view.getTag());
            }
        }
    }

    /**
     * After collapsing, it detaches itself from the scroll view, so further swipes do nothing
     * until the hook click expands the row and attaches it again.
     */
    final class TopPanelSwipeListener extends OnSwipeTouchListener {
        @Override
        public void onSwipeTop() {
            super.onSwipeTop();

            topScrollView.setOnTouchListener(null);

            ViewAnimationHelper.collapse(hotButtons, ViewAnimationHelper.AnimationVelocity.FAST);

            hook.setImageDrawable(makeHookDrawable(true));
            topPanelCollapsed = true;
        }
    }

    final class TopHookClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            log.toInfo("'Top panel control' btn clicked");
            // The branch is chosen by the state before the flip at the end. Expanding re-attaches
            // the swipe listener; collapsing detaches it first.
            if (topPanelCollapsed) {
                hook.setImageDrawable(makeHookDrawable(false));
                ViewAnimationHelper.expand(hotButtons, ViewAnimationHelper.AnimationVelocity.FAST);
                topScrollView.setOnTouchListener(topPanelSwipeListener);
            } else {
                topScrollView.setOnTouchListener(null);
                hook.setImageDrawable(makeHookDrawable(true));
                ViewAnimationHelper.collapse(hotButtons, ViewAnimationHelper.AnimationVelocity.FAST);
            }

            // Flipped after either branch, so the flag always matches the icon just set.
            topPanelCollapsed = !topPanelCollapsed;
        }
    }

    /**
     * The position argument is unused; only the item goes to the presenter.
     */
    final class BottomMenuClickListener implements OnMainMenuItemClickListener {

        @Override
        public void onItemClick(MainMenuListItem item, int position) {
            MainMenuFragment.this.presenter.onMenuItemClick(item);
        }

    }

    final class SafetyCheckChangedListener implements Switch.OnCheckedChangeByHandListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {

            // The confirmation text is chosen here on the calling thread, and the worker thread
            // only captures it.
            log.toInfo(String.format("Safety mode switch check changed to: %s", isChecked));

            String message;
            if (isChecked) {
                message = l10n.getStringFor(R.string.safety_mode_enabled);
            } else {
                message = l10n.getStringFor(R.string.safety_mode_disabled);
            }
            // The toast is shown once the send completes. A send failure is logged and an error
            // toast is shown; the switch keeps the local state, which sendSafetyEnabled has set.

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        modeProvider.sendSafetyEnabled(isChecked);
                        runIfAttached(() -> toastProvider.showInfo(message));
                    } catch (StatusException e) {
                        log.toError(e);
                        runIfAttached(() -> toastProvider.showError(e.getMessage()));
                    }
                }
            });

            t.start();
        }
    }

    final class ShiftSwitchCheckChangedListener implements Switch.OnCheckedChangeByHandListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // Offline, the switch is put back to its previous state, !isChecked, an error toast is
            // shown, and nothing is sent.
            NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
            if (!networkManager.isInternetAvailable()) {
                ((Switch) compoundButton).setChecked(!isChecked, 300);
                toastProvider.showError(l10n.getStringFor(R.string.on_off_shift_offline));
                return;
            }

            log.toInfo(String.format("Shift mode switch check changed to: %s", isChecked));
            // Blocks going off shift while logged to a site. For example, a user on shift and
            // logged to a site turns the switch off: isChecked is false and both provider checks
            // are true, so the error shows and the switch is set back on.
            boolean shouldCheckToGoOnSite = !isChecked
                    && modeProvider.isOnShift()
                    && siteProvider.isLoggedToSite();

            if (shouldCheckToGoOnSite) {
                String message = l10n.getStringFor(R.string.error_shift_while_logged_to_site);
                toastProvider.showError(message);
                ((Switch) compoundButton).setChecked(true, 300);
            } else {
                new SendShiftTask(isChecked).execute();
            }
        }
    }

    /**
     * Sends the shift change in the background, then picks the success or error path on the UI
     * thread in onPostExecute. The exception field is set only when a StatusException is thrown.
     */
    final class SendShiftTask extends AsyncTask<Void, Void, Void> {
        boolean onShift;
        StatusException exception;

        public SendShiftTask(boolean onShift) {
            this.onShift = onShift;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                modeProvider.sendOnShiftRightNow(this.onShift);
            } catch (StatusException e) {
                exception = e;
                log.toError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (exception != null) {
                onError();
            } else {
                onSuccess();
            }
        }

        void onError() {
            // Sets the local mode to the opposite of the request, undoing it: a failed request to
            // go on shift leaves onShift false. The presenter then refreshes the shift item to
            // match.
            modeProvider.setOnShift(!this.onShift);
            presenter.refreshShiftModeItem();
            toastProvider.showError(exception.getMessage());
        }

        void onSuccess() {
            // Refreshes the item before the toast, so it reflects the new mode. The message
            // depends on the direction that was sent.
            presenter.refreshShiftModeItem();
            String msg;
            if (onShift) {
                msg = l10n.getStringFor(R.string.on_shift_message);
            } else {
                msg = l10n.getStringFor(R.string.off_shift_message);
            }
            toastProvider.showInfo(msg);
        }
    }
}
