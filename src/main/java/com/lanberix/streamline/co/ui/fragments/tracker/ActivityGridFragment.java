/*
 * Grid tab whose sync hooks forward to a dashboard listener instead of syncing themselves. A
 * last-sync time update becomes onGridSyncTimeChanged, and both sync requests become
 * onGridSyncAndReopen.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;

public class ActivityGridFragment extends CustomInstancesFragment {

    /**
     * Must be set before any override runs, since each one dereferences it without a check.
     */
    private ActivityDashboardEventsListener eventsListener;

    @Override
    protected void showLastSyncTime(long lastSync) {
        eventsListener.onGridSyncTimeChanged();
    }

    public void setActivityDashboardEventsListener(ActivityDashboardEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    @Override
    public void trySyncInstancesWithServer(boolean withProgress) {
        eventsListener.onGridSyncAndReopen();
    }

    @Override
    public void reopenViewAndSyncInstances() {
        eventsListener.onGridSyncAndReopen();
    }
}
