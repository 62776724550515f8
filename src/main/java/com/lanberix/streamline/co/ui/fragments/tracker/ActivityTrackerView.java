/*
 * Declares the screen operations the activity tracker presenter drives, such as list setup, data
 * display, timers, dialogs, icon refresh and sub-activity navigation, plus queries for visibility
 * and the running activity.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import java.util.List;

public interface ActivityTrackerView {

    boolean isVisible();

    void initActivitiesLists(String server);

    void showData(List<ActivityTrackerItem> activityTrackerItems);

    void startTimer(ActivityTrackerItem item);

    void showError(String error);

    void stopTimer(ActivityTrackerItem item);

    void showAddDescriptionDialog(String description);

    void showActivitiesContainer();

    void refreshIcons();

    void showSubActivities(ActivityTrackerItem item);

    void showConfirmDialog(String title, Runnable onConfirm);

    ActivityTrackerItem getStartedActivity();
}
