/*
 * Lists past reports filtered by site, by activity, or both, and opens one report's details on
 * tap. Ids come from the arguments or from the saved-state keys that saveState writes; -1 means
 * absent. onViewCreated or the Search button starts OldReportsGetter, which chooses a provider
 * query from the ids set and replaces the adapter contents. Sites are chosen through an
 * autocomplete field whose pick is kept in selectedSite, which Search and saveState both read.
 * Rows are rendered by OldReportsAdapter, which looks up the activity and user for each report.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.ReportProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.ReportProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.Report;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Screen report history
 */
public class OldReportsFragment extends AboveFragment {
    public static final String KEY_SITE_ID = "site_id";

    public static final String KEY_ACTIVITY_ID = "activity_id";

    @Dependency(type = ReportProviderImpl.class)
    ReportProvider reportProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    StreamlineResourceProvider resourceProvider;

    @Dependency(type = MultiServerProviderImpl.class)
    MultiServerProvider serverProvider;

    @Dependency
    NavigationManager navigationManager;

    protected OldReportsAdapter adapter;

    protected SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy HH:mm");

    protected AutoCompleteTextView autoCompleteTextView;

    protected Site selectedSite;

    /**
     * -1 means no activity filter.
     */
    protected int activityId = -1;

    public OldReportsFragment() {
        super(OldReportsFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.old_reports);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.old_reports_fragment, container, false);
        initViews(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each id is taken from the arguments first, then from its saved-state copy.
        int siteId = getArguments().getInt(KEY_SITE_ID, -1);
        activityId = getArguments().getInt(KEY_ACTIVITY_ID, -1);

        if (siteId == -1) {
            siteId = getArguments().getInt(makeSavedStateKey(KEY_SITE_ID), -1);
        }

        if (activityId == -1) {
            activityId = getArguments().getInt(makeSavedStateKey(KEY_ACTIVITY_ID), -1);
        }

        if (siteId != -1) {
            // The site object is resolved on the default host so it can be shown in the search
            // field and saved later.
            selectedSite = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), siteId);
        }

        // Nothing loads when neither id is known; the list stays empty until Search is used.
        if (siteId != -1 || activityId != -1) {
            new OldReportsGetter(siteId, activityId).execute();
        }

        if (selectedSite != null) {
            autoCompleteTextView.setText(selectedSite.getSiteID());
        }
    }

    @Override
    public void saveState(Bundle outState) {
        if (selectedSite != null) {
            // The site is saved only once one is chosen. activityId is always written, and -1
            // reads back the same as no filter.
            outState.putInt(makeSavedStateKey(KEY_SITE_ID), selectedSite.getId());
        }

        outState.putInt(makeSavedStateKey(KEY_ACTIVITY_ID), activityId);

        super.saveState(outState);
    }

    protected void initViews(View v) {
        initSitePanelViews(v);

        ListView listView = ViewUtils.getListView(v, R.id.listView);

        // The adapter is created once and kept in a field, so a rebuilt view reuses the rows
        // already loaded.
        if (adapter == null) {
            adapter = new OldReportsAdapter(getActivity());
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped Report's event id goes under the "event_id" key that the details
                // screen's loader reads. With no report id present, details load by event id.
                Report report = (Report) adapterView.getAdapter().getItem(position);
                log.toInfo(String.format("List item clicked, event id: %d", report.getEventID()));

                // Capacity 1 because the bundle holds only the event id.
                Bundle args = new Bundle(1);
                args.putInt("event_id", report.getEventID());

                NavigationPage page = new NavigationPage.Builder()
                        .setArguments(args)
                        .buildForClass(OldReportDetailsFragment.class);

                navigationManager.navigateTo(page);
            }
        });
    }

    public void initSitePanelViews(View v) {
        autoCompleteTextView = ViewUtils.getAutoCompleteTextView(v, R.id.siteName);

        // Suggestions come from the default host.
        final AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter<Site>(serverProvider.getDefaultHost(), getActivity(), Site.class);
        autoCompleteTextView.setAdapter(autoCompleteAdapter);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedSite changes only when a suggestion is picked; typed text alone keeps
                // the earlier choice.
                selectedSite = (Site) autoCompleteAdapter.getItem(position);
            }
        });

        ViewUtils.getSimpleView(v, R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.toInfo("'Search' btn clicked");

                // Search needs a picked site and passes -1 for activity, so it drops any activity
                // filter from the arguments.
                if (selectedSite != null) {
                    new OldReportsGetter(selectedSite.getId(), -1).execute();
                }
            }
        });
    }

    protected void updateList(List<Report> reports) {
        // Old rows are removed before the new ones are added, so the list shows exactly the last
        // result.
        adapter.clear();

        for (Report r : reports) {
            adapter.add(r);
        }

        adapter.notifyDataSetChanged();
    }

    private class OldReportsGetter extends ProgressTaskDialog {
        List<Report> oldReports;

        int siteID;

        int activityID;

        public OldReportsGetter(int siteID, int activityID) {
            super(l10n.getStringFor(R.string.progress_getting_old_reports));
            this.siteID = siteID;
            this.activityID = activityID;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Both ids give the combined query, only a site id gives the site query, and every
            // other case uses the activity query.
            if (siteID != -1 && activityID != -1) {
                oldReports = reportProvider.getOldReportsBy(siteID, activityID);
            } else if (siteID != -1) {
                oldReports = reportProvider.getOldReportsBySite(siteID);
            } else {
                oldReports = reportProvider.getOldReportsByActivity(activityID);
            }
        }

        @Override
        public void onCompleted() {
            // The list is replaced with the result, so an empty result empties it.
            if (oldReports != null) {
                updateList(oldReports);
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            // On failure the error is shown and the current list is left as it was.
            toastProvider.showError(e.getMessage());
        }
    }

    private class OldReportsAdapter extends ArrayAdapter<Report> {
        private Context context;

        public OldReportsAdapter(Context context) {
            // Layout resource 0 because getView inflates the row layout itself.
            super(context, 0);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Report report = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(context);

            // Only fresh rows are inflated and given a ViewHolder; recycled rows reuse the holder
            // from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.old_reports_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.title = ViewUtils.getTextView(convertView, R.id.title);
                viewHolder.subTitle = ViewUtils.getTextView(convertView, R.id.subTitle);
                viewHolder.date = ViewUtils.getTextView(convertView, R.id.date);
                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            ActivityEvent activity = null;
            User user = null;

            // Activity and user are looked up again for each bound row. Missing records are logged
            // and shown with fallbacks.
            try {
                activity = resourceProvider.getActivityBy(report.getActivityID());
            } catch (NoSuchElementException e) {
                log.toError(e);
            }

            try {
                user = resourceProvider.getUserBy(serverProvider.getDefaultHost(), report.getUserID());
            } catch (NoSuchElementException e) {
                log.toError(e);
            }

            String activityName = activity != null ? activity.getName() : l10n.getStringFor(R.string.unknown_activity);
            holder.title.setText(activityName);
            holder.date.setText(dateFormat.format(report.getReportedAt()));

            if (user != null) {
                holder.subTitle.setText(user.getFullName());
            } else {
                // Clearing the subtitle stops a recycled row from keeping the previous report's
                // user name.
                holder.subTitle.setText("");
            }

            return convertView;
        }

        /**
         * Caches the three text views so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            TextView title;
            TextView subTitle;
            TextView date;
        }
    }
}
