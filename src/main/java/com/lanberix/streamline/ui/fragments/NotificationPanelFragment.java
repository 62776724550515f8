/*
 * Lists nearby custom jobs grouped by site, with the custom objects in each job as children, and
 * opens a tapped object in the custom-instances screen. onCreateView installs an empty
 * NearbyActivitiesAdapter, and onViewCreated fills it from instanceProvider.getNearCustomJobs().
 * Each job is wrapped as a NearCustomJobGroup, whose children are NearCustomObjectChild items;
 * both look up their titles, and the group its children, once and then cache them. Tapping a child
 * finds a view ID for that object, and TryToBuildAndOpenCO builds the object on the default host
 * in the background before navigating to the instances screen. Notification reports the nearby job
 * count for a screen notification that points at this fragment.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.near.NearCustomJobHeader;
import com.lanberix.streamline.co_core.near.NearCustomObjectHeader;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.NearbyActivitiesAdapter;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationPanelFragment extends AboveFragment {

    @Dependency(type = CustomInstanceProviderImpl.class)
    protected CustomInstanceProvider instanceProvider;

    @Dependency(type = COProviderImpl.class)
    protected COProvider coProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    @Dependency
    NavigationManager navigationManager;

    protected ExpandableListView listView;
    protected NearbyActivitiesAdapter adapter;

    /**
     * As a static nested class it cannot reach the fragment's injected l10n, so getMessage fetches
     * L10NProvider from DependencyInjector itself on each call.
     */
    public static class Notification extends AboveFragment.ScreenNotification {

        private int jobCount;

        public Notification(int jobCount) {
            this.jobCount = jobCount;
        }

        @Override
        public String getMessage() {
            L10NProvider l10n = (L10NProvider) DependencyInjector.getInstance(L10NProviderImpl.class);
            String text = l10n.getStringFor(R.string.notification_line_near_jobs);
            // With 4 jobs this gives the localized line text followed by ": 4".
            return String.format("%s: %s", text, jobCount);
        }

        @Override
        public Class<? extends AboveFragment> getResponsibleScreenClass() {
            return NotificationPanelFragment.class;
        }

        @Override
        public int getCount() {
            return jobCount;
        }
    }

    public NotificationPanelFragment() {
        super(NotificationPanelFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.notification_panel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nearby_activities_fragment, container, false);
        listView = ViewUtils.getExpandableListView(view, R.id.listView);
        listView.setOnChildClickListener(new ItemClickListener());
        // A new, empty adapter is created for every view; it receives its groups only in
        // onViewCreated.
        adapter = new NearbyActivitiesAdapter(getActivity());
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetched directly on the calling thread, not in a progress task, and pushed to the
        // adapter with an explicit notifyDataSetChanged.
        List<NearCustomJobHeader> nearJobs = instanceProvider.getNearCustomJobs();
        List<NearbyActivitiesAdapter.Group> data = convertToGroups(nearJobs);
        adapter.setGroups(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * One group per header, in the same order; an empty input yields an empty group list.
     */
    protected List<NearbyActivitiesAdapter.Group> convertToGroups(List<NearCustomJobHeader> nearJobs) {
        List<NearbyActivitiesAdapter.Group> groups = new ArrayList<>(nearJobs.size());
        for (NearCustomJobHeader aHeader : nearJobs) {
            NearCustomJobGroup group = new NearCustomJobGroup(aHeader);
            groups.add(group);
        }
        return groups;
    }

    final class NearCustomJobGroup implements NearbyActivitiesAdapter.Group {

        NearCustomJobHeader customJobHeader;
        private String title;
        private List<NearbyActivitiesAdapter.Child> children;

        NearCustomJobGroup(NearCustomJobHeader customJobHeader) {
            this.customJobHeader = customJobHeader;
        }

        @Override
        public String getTitle() {
            // The site is looked up on the default host only on the first call, and later calls
            // reuse the cached string.
            if (title == null) {
                Site site = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), customJobHeader.getSiteID());
                title = site.getVisualString();
            }
            return title;
        }

        @Override
        public List<NearbyActivitiesAdapter.Child> getChildren() {
            // Children are built once from the header's near jobs, keeping their order, and the
            // same list is returned on later calls.
            if (children == null) {
                List<NearCustomObjectHeader> nearCustomObjects = customJobHeader.getNearJobs();
                children = new ArrayList<>(nearCustomObjects.size());
                for (NearCustomObjectHeader aHeader : nearCustomObjects) {
                    NearCustomObjectChild child = new NearCustomObjectChild(aHeader);
                    children.add(child);
                }
            }
            return children;
        }
    }

    final class NearCustomObjectChild implements NearbyActivitiesAdapter.Child {

        NearCustomObjectHeader customObjectHeader;
        private String title;

        NearCustomObjectChild(NearCustomObjectHeader customObjectHeader) {
            this.customObjectHeader = customObjectHeader;
        }


        @Override
        public String getTitle() {
            if (title == null) {
                String host = serverProvider.getDefaultHost();
                // The object name is resolved on the default host on first use and cached, like
                // the group title.
                title = coProvider.getCustomBy(customObjectHeader.getCoID(), host).getName();
            }
            return title;
        }

        @Override
        public int getCount() {
            // Not cached: every call sums the count fields of the object's views, so views
            // counting 2 and 5 give 7, and an object with no views gives 0.
            int sum = 0;
            List<CustomViewHeader> viewHeaders = customObjectHeader.getViewHeaders();
            for (CustomViewHeader aHeader : viewHeaders) {
                sum += aHeader.count;
            }
            return sum;
        }
    }

    final class ItemClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The casts rely on the adapter holding only the group and child types built by
            // convertToGroups.
            Object child = adapter.getChild(groupPosition, childPosition);
            NearCustomObjectChild nearCustomObjectChild = (NearCustomObjectChild) child;
            Object group = adapter.getGroup(groupPosition);
            NearCustomJobGroup nearCustomJobGroup = (NearCustomJobGroup) group;
            int coID = nearCustomObjectChild.customObjectHeader.getCoID();
            int siteID = nearCustomJobGroup.customJobHeader.getSiteID();
            List<NearCustomObjectHeader> nearJobs = nearCustomJobGroup.customJobHeader.getNearJobs();
            // Searches the group's own header list by the tapped object's coID rather than reading
            // the child's views directly, so the first header in the group with that coID decides
            // the view.
            int viewID = findFirstViewID(nearJobs, coID);
            // -1 means no header with this coID in the group has any view, so nothing is built and
            // only an error toast is shown.
            if (viewID == -1) {
                toastProvider.showError("No one view found to show this object");
            } else {
                new TryToBuildAndOpenCO(serverProvider.getDefaultHost(), coID, siteID, viewID).execute();
            }
            return true;
        }

        /**
         * A matching header with no views is skipped and the search moves on to the next header,
         * so only the first view of the first matching header that has views is returned.
         */
        private int findFirstViewID(List<NearCustomObjectHeader> nearJobs, int coID) {
            for (NearCustomObjectHeader anHeader : nearJobs) {
                if (anHeader.getCoID() == coID) {
                    for (CustomViewHeader aView : anHeader.getViewHeaders()) {
                        return aView.getId();
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Captures the host, object, site and view at tap time, so the navigation arguments match what
     * was tapped even if the default host changes during the build.
     */
    class TryToBuildAndOpenCO extends ProgressTaskDialog {

        protected String server;
        protected int coID;
        protected int siteID;
        protected int viewID;

        public TryToBuildAndOpenCO(String server, int coID, int siteID, int viewID) {
            super(l10n.getStringFor(R.string.progress_please_wait), l10n.getStringFor(R.string.co_try_to_build));
            this.server = server;
            this.coID = coID;
            this.siteID = siteID;
            this.viewID = viewID;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Navigation waits on this build: if it throws StatusException, onInterrupted shows
            // the error and this screen stays open.
            coProvider.tryToBuildCO(coID, server);
        }

        @Override
        public void onCompleted() {
            // Carries the five arguments read by CustomInstancesFragment, with MODE_NOTIFY and the
            // specified view telling that screen to open on the chosen view for this site.
            Bundle navArgs = new Bundle(5);
            navArgs.putString("server", server);
            navArgs.putInt("view_co_id", coID);
            navArgs.putInt("mode", CustomInstancesFragment.MODE_NOTIFY);
            navArgs.putInt("specified_view", viewID);
            navArgs.putInt("site_id", siteID);
            NavigationPage page = new NavigationPage.Builder().setArguments(navArgs).buildForClass(CustomInstancesFragment.class);
            // Uses navigateInstead, unlike navigateTo used in the other fragments, for the page
            // built from these arguments.
            navigationManager.navigateInstead(page);
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }
}
