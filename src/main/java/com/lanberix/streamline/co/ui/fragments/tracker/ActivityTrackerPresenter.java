/*
 * Presenter contract for the tracker screen. It receives the view on creation and detach, handles
 * item, timer, stop and back clicks and new descriptions, and loads item icons into ImageViews.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.widget.ImageView;

public interface ActivityTrackerPresenter {
    void onViewCreated(ActivityTrackerView view);
    void onViewDetach();
    void onItemClick(ActivityTrackerItem item);
    void showPreview(ImageView imageView, ActivityTrackerItem trackerItem);
    void onTimerClick(ActivityTrackerItem item);
    void onStopClick(ActivityTrackerItem item);
    void onNewDescriptionSend(ActivityTrackerItem item, String desc);
    void onBackToActivitiesClick();
    String getServer();
    void setActivityDashboardEventsListener(ActivityDashboardEventsListener eventsListener);
}
