/*
 * Callbacks that dashboard pages send to their owner: grid sync, reopening, and confirmed tracker
 * start or stop.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

public interface ActivityDashboardEventsListener {
    void onGridSyncTimeChanged();

    void onGridSyncAndReopen();

    void onStartConfirmed(ActivityTrackerItem startingItem, ActivityTrackerItem endingItem);

    void onStopConfirmed(ActivityTrackerItem item);

}
