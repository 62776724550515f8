/*
 * Lists recent activity events and opens one in a detail screen. Once the view exists,
 * EventsGetter asks eventProvider for recent activities at the device's current real date. On
 * completion it either refills the shared adapter or warns that there are none. Tapping a row runs
 * EventOpen, which builds and stores the event's template if it has none, applies the server's
 * dynamic parameters to it, and then navigates to MngRecentActivityFragment with the event id
 * under "id". The adapter is created in onCreateView, so both tasks and the click listener depend
 * on the view having been created first.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MngEventProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.TemplateHelper;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class MngRecentActivitiesFragment extends AboveFragment {

    @Dependency(type = CompilationProviderImpl.class)
    CompilationProvider compilationProvider;
    @Dependency
    NavigationManager navigationManager;
    @Dependency(type = EventProviderImpl.class)
    MngEventProvider eventProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    private StreamlineResourceProvider resourceProvider;

    /**
     * Created in onCreateView and read by the row click listener and by EventsGetter.onCompleted,
     * so it is null until the view exists.
     */
    protected RecentEventsAdapter adapter;

    public MngRecentActivitiesFragment() {
        super(MngRecentActivitiesFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.recent_activities);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.mng_recent_activities_fragment, viewGroup, false);
        ListView listView = ViewUtils.getListView(view, R.id.listView);
        TextView emptyText = ViewUtils.getTextView(view, R.id.empty);
        // The empty text stands in for the list whenever the adapter holds no rows, including
        // right after EventsGetter clears it and receives no events.
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter = new RecentEventsAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postition, long l) {
                // No header views are added to this list, so the click position indexes the
                // adapter directly.
                Event event = adapter.getItem(postition);
                new EventOpen(event).execute();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started here rather than in onCreateView so the adapter assigned there is already in
        // place when the results are applied.
        new EventsGetter().execute();
    }

    private class RecentEventsAdapter extends ArrayAdapter<Event> {

        public RecentEventsAdapter() {
            // Resource id 0 is passed because getView inflates its own item layout and never falls
            // back to ArrayAdapter's default row view.
            super(getActivity(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Event event = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mng_recent_activities_item, null);
                holder = new ViewHolder();
                holder.siteID = ViewUtils.getTextView(convertView, R.id.siteId);
                holder.activityName = ViewUtils.getTextView(convertView, R.id.activity);
                holder.description = ViewUtils.getTextView(convertView, R.id.comments);
                convertView.setTag(holder);
            }
            // The holder is read back from the tag for both fresh and recycled rows; a recycled
            // row still carries the previous event's text, so every field below is set on each
            // call, including the empty-string branches.
            holder = (ViewHolder) convertView.getTag();
            Site site = event.site;
            // An event may have no site. The site id is cleared when none is present.
            if (site != null)
                holder.siteID.setText(site.getSiteID());
            else
                holder.siteID.setText("");
            ActivityEvent activity;
            activity = event.activity;
            holder.activityName.setText(activity.getName());
            String comments = event.description;
            // TextUtils.isEmpty treats null and "" alike, so an event without a description clears
            // whatever text the recycled row held.
            if (!TextUtils.isEmpty(comments))
                holder.description.setText(comments);
            else
                holder.description.setText("");
            return convertView;
        }

        private class ViewHolder {
            TextView siteID;
            TextView activityName;
            TextView description;
        }
    }

    private class EventOpen extends ProgressTaskDialog {

        private Event event;

        public EventOpen(Event someEvent) {
            super(l10n.getStringFor(R.string.progress_opening_event));
            event = someEvent;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // The built template is stored on the Event, so opening the same Event object again
            // skips both the build and the parameter step; MngRecentActivityFragment later reads
            // this template's content.
            if (event.getTemplate() == null) {
                Template template = compilationProvider.build(event.getCompilationHead().getId());
                event.setTemplate(template);
                TemplateHelper helper = new TemplateHelper(template);
                helper.applyDynamicParameters(event.getDynamicParametersFromServer(), false);
            }
        }

        @Override
        public void onCompleted() {
            Bundle args = new Bundle(1);
            // The key "id" must match the key MngRecentActivityFragment reads from its arguments.
            args.putInt("id", event.getID());
            NavigationPage page = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(MngRecentActivityFragment.class);
            navigationManager.navigateTo(page);
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    private class EventsGetter extends ProgressTaskDialog {
        /**
         * Starts as an empty list so onCompleted has a non-null list to test even if the
         * background step never assigns one.
         */
        private List<Event> events = Collections.emptyList();

        public EventsGetter() {
            super(l10n.getStringFor(R.string.progress_getting_events));
        }

        @Override
        protected void doInBackground() throws StatusException {
            events = eventProvider.syncRecentActivitiesFor(deviceManager.getCurrentRealDate());
        }

        @Override
        public void onCompleted() {
            // Clearing first keeps a repeated fetch from appending duplicate rows; when the result
            // is empty the list stays cleared, so the empty text shows alongside the warning
            // toast.
            adapter.clear();
            if (events.isEmpty()) {
                String message = l10n.getStringFor(R.string.no_recent_activities);
                toastProvider.showWarning(message);
            } else {
                for (Event event : events)
                    adapter.add(event);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }
}
