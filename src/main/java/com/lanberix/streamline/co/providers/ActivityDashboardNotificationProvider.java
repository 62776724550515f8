/*
 * Contract for storing and reading activity dashboard notifications. Received headers become
 * stored items. Items are marked opened one at a time, by time, or from a status-bar tap, and can
 * be listed, fetched, counted as unread, deleted or expired. The two read methods pass
 * SQLException on to the caller.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardNotification;
import com.lanberix.streamline.co_core.notification.CONotification;
import com.lanberix.streamline.co_core.notification.CONotificationHeader;

import java.sql.SQLException;
import java.util.List;

public interface ActivityDashboardNotificationProvider {
    void onNewNotificationsReceived(String server, List<CONotificationHeader> headerList);

    void openItemAsync(ActivityDashboardNotification item);

    void openItem(ActivityDashboardNotification item);

    /**
     * Marks every item whose time is at or before beforeTime as opened.
     */
    void openItems(long beforeTime);

    List<ActivityDashboardNotification> getAll() throws SQLException;

    ActivityDashboardNotification get(int id) throws SQLException;

    long getUnreadCount();

    void delete(ActivityDashboardNotification notification);

    int deleteExpired();

    void onOpenFromStatusBar(CONotification coNotification);
}
