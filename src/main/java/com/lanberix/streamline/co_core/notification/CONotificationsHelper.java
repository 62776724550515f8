/*
 * Static queries over the notification manager's current list. Each one looks only at
 * CONotification entries and matches them by custom object ID, and all but the first also match by
 * view ID. They answer whether an object has any notification, how many distinct records a view
 * has and whether a given record was notified. One of them removes all notifications of a view.
 */
package com.lanberix.streamline.co_core.notification;

import com.lanberix.streamline.notification.Notification;
import com.lanberix.streamline.notification.NotificationManager;

import java.util.HashSet;
import java.util.List;

public class CONotificationsHelper {

    /**
     * Returns true at the first notification with this coID, whatever its view, and returns false
     * for an empty list.
     */
    public static boolean isNotifiedAboutCO(NotificationManager notificationManager, int coID) {
        List<Notification> notifications = notificationManager.getNotifications();
        for (Notification notification : notifications) {
            if (!(notification instanceof CONotification)) {
                continue;
            }

            CONotification coNotification = (CONotification) notification;
            if (coNotification.getCoID() == coID) {
                return true;
            }
        }

        return false;
    }

    public static int getRecordsCountForView(NotificationManager notificationManager, int coID, int viewID) {
        // A set of record ids counts each record once, even when several notifications for the
        // view list it. For example, notifications holding ids {1,2} and {2,3} give 3, not 4.
        HashSet<Integer> records = new HashSet<>();
        List<Notification> notifications = notificationManager.getNotifications();
        for (Notification notification : notifications) {
            if (notification instanceof CONotification == false) {
                continue;
            }

            CONotification coNotification = (CONotification) notification;
            if (coNotification.getCoID() != coID || coNotification.getViewID() != viewID) {
                continue;
            }

            // Notifications built from messages without records hold a null list, so they are
            // skipped instead of iterated.
            if (coNotification.getRecords() == null) {
                continue;
            }

            for (CONotificationRecord record : coNotification.getRecords()) {
                records.add(record.id);
            }
        }

        return records.size();
    }

    /**
     * Removes every CONotification whose coID and viewID both match and leaves all other
     * notifications in place.
     */
    public static void removeByView(NotificationManager notificationManager, int coID, int viewID) {
        List<Notification> notifications = notificationManager.getNotifications();
        for (Notification notification : notifications) {
            if (notification instanceof CONotification == false) {
                continue;
            }

            CONotification coNotification = (CONotification) notification;
            if (coNotification.getCoID() != coID || coNotification.getViewID() != viewID) {
                continue;
            }

            notificationManager.remove(coNotification);
        }
    }

    /**
     * Stops at the first record with a matching id; records under other views of the same object
     * do not count.
     */
    public static boolean isRecordNotified(NotificationManager notificationManager, int coID, int viewID, int recordID) {
        List<Notification> notifications = notificationManager.getNotifications();
        for (Notification notification : notifications) {
            if (notification instanceof CONotification == false) {
                continue;
            }

            CONotification coNotification = (CONotification) notification;
            if (coNotification.getCoID() != coID || coNotification.getViewID() != viewID) {
                continue;
            }

            if (coNotification.getRecords() == null) {
                continue;
            }

            for (CONotificationRecord record : coNotification.getRecords()) {
                if (record.id == recordID) {
                    return true;
                }
            }
        }

        return false;
    }
}
