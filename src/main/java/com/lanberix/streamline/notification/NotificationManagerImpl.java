/*
 * Keeps every notified item in an id-keyed sparse array and sends each one either to the visible
 * activity through the configuration, or to the system status bar, which also logs it as an info
 * toast and may play a sound or vibrate. notify() drives the flow: it records the item, picks the
 * route, then calls the item's onNotified hook. Status-bar posts share one high-importance
 * channel, created lazily with its own sound and vibration off, so audible feedback comes only
 * from the ringtone logic here. Removal drops the item from the array and cancels the matching
 * system notification.
 */
package com.lanberix.streamline.notification;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.collection.SparseArrayCompat;
import androidx.core.app.NotificationCompat;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.entity.Toast;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;

import java.util.ArrayList;
import java.util.List;

class NotificationManagerImpl implements NotificationManager {

    /**
     * Single channel id used both when creating the channel and when building every notification;
     * a different value makes createNotificationChannel create a separate channel.
     */
    private static final String CHANNEL_ID = "streamline_channel";
    private static final Logger log = LoggerFactory.getLogger(NotificationManagerImpl.class);

    /**
     * Last ringtone started by the automatic sound path, checked so that a new sound is not
     * started while it is still playing; playNotificationSound uses a local instead, so previews
     * neither set nor trip this check.
     */
    private Ringtone ringtone;

    private Configuration configuration;
    /**
     * Id-keyed store of notified items; putting an existing id replaces the earlier item, so only
     * the latest item per id is kept.
     */
    private SparseArrayCompat<Notification> notifications;

    NotificationManagerImpl(Configuration configuration) {
        this.configuration = configuration;

        this.notifications = new SparseArrayCompat<>();
    }

    @Override
    public void notify(Notification notification) {
        // Recorded before routing, so the item can be looked up by id whichever route is taken.
        notifications.put(notification.getId(), notification);

        // In-app delivery needs both the responsible activity visible and ConfigHelper.isCo1()
        // true; if either is false the item goes to the status bar and the toast log.
        if(configuration.isResponsibleActivityVisible() && ConfigHelper.isCo1()) {
            configuration.onVisibleActivityNotify(notification);
        } else {
            notifyInStatusBar(notification);

            saveToToastsLog(notification);
        }

        // Runs after either route, for every notified item.
        notification.onNotified();
    }

    private void saveToToastsLog(Notification notification) {
        // The toast log is written only when a ToastProviderImpl singleton is registered;
        // otherwise logging is skipped.
        if (DependencyInjector.containsSingleton(ToastProviderImpl.class)) {
            ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            toastProvider.saveToastsToLog(Toast.Type.INFO, notification.getTitle(), notification.getMessage());
        }
    }

    private void notifyInStatusBar(Notification notification) {
        log.toDebug(String.format("Notify in status bar notification with id = %d and message = %s", notification.getId(), notification.getMessage()));

        final android.app.NotificationManager notificationManager = (android.app.NotificationManager) configuration.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Without the system service nothing is posted and no sound is played.
        if(notificationManager == null) return;

        // On Android 8.0 and later a channel must exist before posting; the call does nothing when
        // it already exists or on older versions.
        createNotificationChannel(notificationManager);

        final int id = notification.getId();
        notificationManager.cancel(id); // Force to notify again for notification with duplicates

        notificationManager.notify(id, buildNotification(notification));

        // Sound follows a status-bar post only, never in-app delivery.
        playNotificationSoundIfEnabled(configuration.getContext());
    }

    private void playNotificationSoundIfEnabled(Context context) {
        // Visibility is checked again here because an item can reach the status bar while the
        // activity is visible, when isCo1() is false; then no sound plays.
        if(configuration.isResponsibleActivityVisible()) return;

        final ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        boolean isNotificationsSoundEnabled = configProvider.getBoolBy(SETTING_NOTIFICATIONS_SOUND);
        // Sound is opt-in through the stored boolean setting; when it is false, neither sound nor
        // vibration happens.
        if(!isNotificationsSoundEnabled) return;

        final String ringtoneStr = configProvider.getStringBy(SETTING_NOTIFICATIONS_RINGTONE);
        final Uri uri = getNotificationsSound(context, ringtoneStr);

        // A ringtone still playing from an earlier notification suppresses both the new sound and
        // the vibrate-mode fallback.
        if(ringtone != null && ringtone.isPlaying()) return;

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            // Silent mode only logs, vibrate mode vibrates through the device manager instead of
            // sounding, normal mode plays the chosen ringtone; any other mode matches no case and
            // does nothing.
            switch (audioManager.getRingerMode()){
                case AudioManager.RINGER_MODE_SILENT:
                    log.toTrace("Ringer mode is silent");
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    log.toTrace("Ringer mode is vibrate");
                    DependencyInjector.getInstance(DeviceManagerImpl.class).vibrate(300L);
                    break;

                case AudioManager.RINGER_MODE_NORMAL:
                    try {
                        log.toTrace(String.format("Play notification sound: %s", uri));

                        // Kept in the field so the isPlaying check can see it on the next
                        // notification; any failure to get or play the ringtone is logged and
                        // swallowed.
                        ringtone = RingtoneManager.getRingtone(context, uri);
                        ringtone.play();
                    } catch (Exception e) {
                        log.toError(e);
                    }
                    break;
            }
        } else {
            log.toError("Audio manager is not available");
        }
    }

    @Override
    public void playNotificationSound(String ringtoneStr) {
        final Context context = configuration.getContext();
        final Uri uri = getNotificationsSound(context, ringtoneStr);

        try {
            log.toTrace(String.format("Play notification sound: %s", uri));

            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            ringtone.play();
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Maps a setting value to a bundled raw resource; any unrecognised name falls back to the
     * appointed sound, and a null name throws NullPointerException from the string switch.
     */
    private Uri getNotificationsSound(Context context, String ringtoneStr) {
        int rawId;
        switch (ringtoneStr) {
            case "Appointed":rawId = R.raw.appointed;break;
            case "Direct":rawId = R.raw.direct;break;
            case "Light":rawId = R.raw.light;break;
            case "Office":rawId = R.raw.office;break;
            case "Rush":rawId = R.raw.rush;break;
            default: rawId = R.raw.appointed;
        }

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + rawId);
    }

    private android.app.Notification buildNotification(Notification notification) {
        Context context = configuration.getContext();

        Intent intent = new Intent(context, configuration.getResponsibleActivityClass());
        // NEW_TASK lets the intent start from a non-activity context such as the application
        // context; SINGLE_TOP reuses an instance already on top, which then receives the extras
        // through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These extras let the activity recognise a notification tap and look the item up by id.
        intent.putExtra(NotificationManager.EXTRA_NOTIFICATION_RECEIVED, true);
        intent.putExtra(NotificationManager.EXTRA_NOTIFICATION_ID, notification.getId());

        // Using the notification id as the request code gives each id its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notification.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Big text style shows the whole message when expanded; auto-cancel clears the bar entry
        // on tap, but the item stays in the array until remove is called.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(configuration.getIconDrawableId())
                .setContentTitle(notification.getTitle())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        return notificationBuilder.build();
    }

    private void createNotificationChannel(android.app.NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created only once; later calls find the existing channel and skip creation.
            if(notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Streamline", importance);
                // Channel sound and vibration are turned off, so audible and vibrate feedback come
                // only from playNotificationSoundIfEnabled.
                channel.setSound(null, null);
                channel.setVibrationPattern(new long[]{});
                channel.enableVibration(false);
                channel.setDescription("Streamline");

                notificationManager.createNotificationChannel(channel);

                log.toInfo("Create notification channel");
            }
        }
    }

    @Override
    public void remove(int notificationId) {
        // Unknown ids are ignored, so a second removal of the same id does nothing.
        Notification notification = getNotification(notificationId);
        if(notification != null) {
            remove(notification);
        }
    }

    @Override
    public void remove(Notification notification) {
        // The system notification is cancelled even when the item was never stored, provided the
        // service is available.
        notifications.remove(notification.getId());

        final android.app.NotificationManager notificationManager = (android.app.NotificationManager) configuration.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancel(notification.getId());
        }
    }

    @Override
    public void removeAll() {
        // Iterate over a copy, since remove() compacts the array while looping
        for (Notification notification : getNotifications()) {
            if(notification != null) {
                remove(notification);
            }
        }
    }

    @Override
    public Notification getNotification(int notificationId) {
        return notifications.get(notificationId);
    }

    @Override
    public List<Notification> getNotifications() {
        // Builds a fresh list in ascending id order, the sparse array's key order; changing the
        // list does not change the stored items.
        List<Notification> list = new ArrayList<>(notifications.size());
        for(int i = 0; i < notifications.size(); i++) {
            Notification notification = notifications.valueAt(i);
            list.add(notification);
        }
        return list;
    }
}
