/*
 * Contract a dashboard screen implements for its controller: it shows title and subtitle, toggles
 * a progress dialog, sets up grid, scheduler and notification tabs from server settings, and
 * reports tab state and the scheduler's date. Tab positions are plain ints, and getPositionFor
 * maps an ActivityDashboardTab value onto one.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.app.Activity;

import java.util.Date;
import java.util.List;

public interface ActivityDashboardView {
    void showTitle(String title);
    void initTracker();
    boolean isProgressDialogShowing();
    void showProgressDialog();
    void hideProgressDialog();
    void reopen();
    void showTrackerStartedItem(ActivityTrackerItem activityTrackerItem);
    void refreshTabIcons();
    int getPositionFor(ActivityDashboardTab ActivityDashboardTab);
    int getActiveTab();
    Date getSchedulerDate();
    boolean isResumed();
    String getTabArg();
    void setActiveTab(int tabPosition);
    Activity getActivity();
    void initGrid(String baseUrl, int formId, int gridVersion);
    void initScheduler(String baseUrl, int schedulerId, int formId, String phone);
    void initNotifications(NotificationsFragment.EventsListener eventsListener);
    boolean withGrid();
    boolean withScheduler();
    void showData();
    void showTrackerActivities(List<ActivityTrackerItem> activities);
    void showSubTitle(String username);
}
