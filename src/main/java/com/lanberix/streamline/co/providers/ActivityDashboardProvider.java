package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co.ui.fragments.tracker.ActivityTrackerItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.core.exception.StatusException;

import java.util.List;

/**
 * Contract for the activity tracker dashboard: tracker items, grid and scheduler view and object
 * ids, item icons, starting and stopping activities, and their log objects and descriptions. Most
 * calls report failure through StatusException.
 */
public interface ActivityDashboardProvider {

    List<ActivityTrackerItem> getTrackerActivities() throws StatusException;

    List<ActivityTrackerItem> syncTrackerActivities() throws StatusException;

    boolean gridAvailable();

    int getGridViewId();

    int getGridObjectId();

    boolean hasSchedulerSettings();

    int getSchedulerViewId();

    int getSchedulerObjectId();

    String getIconFileName(ActivityTrackerItem trackerItem);

    void downloadIcon(ActivityTrackerItem activityTrackerItem);

    void syncActivityLogs() throws StatusException;

    void syncScheduler() throws StatusException;

    void start(ActivityTrackerItem activityItem) throws StatusException;

    void stop(ActivityTrackerItem activityItem) throws StatusException;

    ActivityTrackerItem getLastStartedActivity() throws StatusException;

    boolean isActivityLogsObject(CustomObject object);

    CustomObject getLogsObject() throws StatusException;

    CustomAction getLogStopAction() throws StatusException;

    CustomObject getTrackerObject() throws StatusException;

    String getLastStartedActivityDescription(ActivityTrackerItem lastStartedActivity);

    CustomInstance getLastStartedLogsInstance(ActivityTrackerItem lastStartedActivity) throws StatusException;

    void onNewDescriptionSend(ActivityTrackerItem activityItem, String description) throws StatusException;
}
