/*
 * Contract for storing notifications by id, posting and cancelling them, and playing a named
 * sound. The two extra keys mark intents launched by a notification tap, and the two setting keys
 * name stored sound preferences.
 */
package com.lanberix.streamline.notification;

import java.util.List;

public interface NotificationManager {

    String EXTRA_NOTIFICATION_ID = "com.lanberix.notification.NOTIFICATION_ID";

    String EXTRA_NOTIFICATION_RECEIVED = "com.lanberix.notification.NOTIFICATION_RECEIVED";

    String SETTING_NOTIFICATIONS_RINGTONE = "settingNotificationsRingtone";

    String SETTING_NOTIFICATIONS_SOUND = "settingNotificationsSound";

    Notification getNotification(int notificationId);

    List<Notification> getNotifications();

    void notify(Notification notification);

    void playNotificationSound(String ringtone);

    void remove(int notificationId);

    void remove(Notification notification);

    void removeAll();
}
