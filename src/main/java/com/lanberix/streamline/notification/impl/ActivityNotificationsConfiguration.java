/*
 * Ties notifications to a running main activity: status-bar taps reopen that activity's class, and
 * while the application reports itself visible, items are shown as in-app info toasts scheduled on
 * the activity's UI thread. The held activity supplies the application context, the target class
 * and the UI thread for those toasts.
 */
package com.lanberix.streamline.notification.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.notification.Configuration;
import com.lanberix.streamline.notification.Notification;
import com.lanberix.streamline.ui.activity.main.MainActivity;

public class ActivityNotificationsConfiguration implements Configuration {

    private MainActivity mainActivity;

    public ActivityNotificationsConfiguration(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public Context getContext() {
        // Returns the application context, which outlives the activity and is what the manager
        // uses for system services, intents and resource URIs.
        return mainActivity.getApplicationContext();
    }

    @Override
    public int getIconDrawableId() {
        final boolean lollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // White icon on Lollipop and later, plain icon on older versions.
        return lollipopOrLater ? R.drawable.ic_notification_white : R.drawable.ic_notification;
    }

    @Override
    public Class<? extends Activity> getResponsibleActivityClass() {
        // Uses the runtime class of the held activity, so a subclass instance makes taps open that
        // subclass.
        return mainActivity.getClass();
    }

    @Override
    public boolean isResponsibleActivityVisible() {
        // Visibility comes from the application-wide flag, not from this activity's own state.
        return StreamlineApplication.Companion.getInstance().isVisible();
    }

    @Override
    public void onVisibleActivityNotify(final Notification notification) {
        // With no activity held, the in-app notification is dropped.
        if(mainActivity != null) {
            mainActivity.runOnUiThread(new MyRunnable(notification));
        }
    }

    /**
     * Static and holding only the notification; the toast provider is fetched when the task runs,
     * not when it is queued.
     */
    private static class MyRunnable implements Runnable {

        private final Notification notification;

        public MyRunnable(Notification notification) {
            this.notification = notification;
        }

        @Override
        public void run() {
            final ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            toastProvider.showInfo(notification.getTitle(), notification.getMessage());
        }
    }
}
