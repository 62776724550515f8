/*
 * Shows the checklist content of one recent activity event. onCreateView reads the "id" argument
 * and loads the event from eventProvider into the event field. getTitle and getCurrentGroupToShow
 * both read that field, so neither works before the view is created. onViewCreated then calls the
 * inherited updateScreen, and this class supplies the event template's content as the group to
 * show.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.MngEventProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

public class MngRecentActivityFragment extends CheckListViewerFragment {

    @Dependency(type = EventProviderImpl.class)
    MngEventProvider eventProvider;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    StreamlineResourceProvider resourceProvider;

    protected Event event;

    public MngRecentActivityFragment() {
        super(MngRecentActivityFragment.class);
        // Injection runs in the constructor so eventProvider is set before onCreateView uses it.
        DependencyInjector.injectDependency(this);
    }

    @Override
    public String getTitle() {
        return event.activity.getName();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.old_report_detail_fragment, viewGroup, false);
        listView = ViewUtils.getListView(view, R.id.listView);
        // A missing "id" argument yields -1, which is passed to the lookup unchanged.
        final int id = getArguments().getInt("id", -1);
        event = eventProvider.getRecentActivityBy(id);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateScreen();
    }

    @Override
    protected List<FlexBase> getCurrentGroupToShow() {
        return event.getTemplate().getContent();
    }
}
