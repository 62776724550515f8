/*
 * Runs one sync of custom object notifications. It deletes expired stored notifications, fetches
 * notification headers from the default host and shows each message through the notification
 * manager. It then posts a single bus event if anything was removed or shown. A StatusException
 * from the server is logged, and the event for removed items is still posted.
 */
package com.lanberix.streamline.co_core.notification;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.CONotificationsNotifiedEvent;
import com.lanberix.streamline.notification.NotificationManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CONotificationsSyncTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CONotificationsSyncTask.class);
    /**
     * Chooses which recent-check period alreadyCheckedRecently applies: a fixed window for
     * push-triggered syncs, or a share of the update interval otherwise.
     */
    private final Type type;

    public enum Type {
        BY_INTERVAL,
        BY_PUSH_NOTIFICATION
    }

    public CONotificationsSyncTask(Type type) {
        this.type = type;
    }

    public void run() {
        CustomInstanceProvider customInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);

        // Expired items are deleted before fetching, so a removal alone is enough to require the
        // event, even when the fetch fails or returns nothing.
        int removedCount = customInstanceProvider.deleteExpiredNotifications();
        log.toDebug(String.format("removed notifications count: %d", removedCount));
        boolean needGeneratedEvent = removedCount > 0;

        try {
            String host = multiServerProvider.getDefaultHost();
            List<CONotificationHeader> notifications = customInstanceProvider.getNotificationsFromServer(host);
            // A null or empty reply leaves the flag as the removal step set it.
            if (notifications != null && notifications.isEmpty() == false) {
                notifyMessages(notifications);
                needGeneratedEvent = true;
            }
        } catch (StatusException ex) {
            log.toError(ex);
        }

        if (needGeneratedEvent) {
            // One event is posted per run, however many messages were shown or notifications
            // removed.
            LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
            eventBus.post(new CONotificationsNotifiedEvent(this));
        }
    }

    /*
     * Checking time from the last check.
     * The last check counts as recent while the difference between
     * the current date and the last check time is <= the recent period:
     * 3 seconds for push notifications, otherwise 30% of the update interval.
     *
     * Comparing in milliseconds.
     * */
    private boolean alreadyCheckedRecently() {
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        // A missing value defaults to -1, and any stored time of zero or less counts as no
        // previous check, so the method returns false.
        long lastCheckTime = configProvider.getLongBy("time_co_notifications_check", -1L);

        if (lastCheckTime <= 0) {
            return false;
        }

        DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        long currentRealTime = deviceManager.getCurrentRealDate().getTime();
        long differenceBetweenCurrentAndLastCheck = currentRealTime - lastCheckTime;
        float recentPeriod = getRecentPeriod(type, configProvider);

        // The long difference is widened to float for the comparison, and a difference exactly
        // equal to the period still counts as recent.
        return differenceBetweenCurrentAndLastCheck <= recentPeriod;
    }

    private float getRecentPeriod(Type type, ConfigProvider configProvider) {
        if (type == Type.BY_PUSH_NOTIFICATION) {
            // Push-triggered syncs use a fixed 3000 ms window.
            return TimeUnit.SECONDS.toMillis(3);
        }
        int updateIntervalInMinutes = ConfigHelper.getSchedulerUpdateIntervalInMinutes(configProvider);
        long updateIntervalInMillis = TimeUnit.MINUTES.toMillis(updateIntervalInMinutes);
        // Dividing by 100.0F makes the arithmetic float, so fractions are kept. For example, 15
        // minutes is 900000 ms, which gives 900000 / 100 * 30 = 270000 ms.
        return (updateIntervalInMillis / 100.0F) * 30.0F;
    }

    private void notifyMessages(List<CONotificationHeader> notifications) {
        NotificationManager notificationManager = DependencyInjector.getInstance(NotificationManager.class);

        for (CONotificationHeader notification : notifications) {
            // Each message becomes its own notification with the header's coID and viewID. A
            // header whose messages list is null throws NullPointerException here.
            for (CONotificationMessage message : notification.messages) {
                int coID = notification.coID;
                int viewID = notification.viewID;
                String title = message.title;
                String text = message.text;
                List<CONotificationRecord> records = message.records;
                CONotification notificationObject =
                        new CONotification(coID, viewID, title, text, records, message.getTarget());
                // Locale.US keeps number formatting fixed. A null records list is logged as count
                // 0 and still passed to the notification as null.
                log.toDebug(String.format(Locale.US,
                                "Notify CO, coID '%d', viewID '%d', text '%s', records count '%d'", coID, viewID, text,
                                records == null ? 0 : records.size()));
                notificationManager.notify(notificationObject);
            }
        }
    }
}
