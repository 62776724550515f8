/*
 * Configuration for code with only a context and no live activity. Because it never reports the
 * activity as visible, every notification goes to the status bar, and a tap launches MainActivity.
 */
package com.lanberix.streamline.notification.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.lanberix.streamline.R;
import com.lanberix.streamline.notification.Configuration;
import com.lanberix.streamline.notification.Notification;
import com.lanberix.streamline.ui.activity.main.MainActivity;

public class NoActivityNotificationsConfiguration implements Configuration {

    private Context context;

    public NoActivityNotificationsConfiguration(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getIconDrawableId() {
        final boolean lollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return lollipopOrLater ? R.drawable.ic_notification_white : R.drawable.ic_notification;
    }

    @Override
    public Class<? extends Activity> getResponsibleActivityClass() {
        // Fixed target because there is no activity instance to ask; the manager adds NEW_TASK so
        // it can start from this context.
        return MainActivity.class;
    }

    @Override
    public boolean isResponsibleActivityVisible() {
        // Always false, so the manager always posts to the status bar and never skips the sound
        // for visibility.
        return false;
    }

    /**
     * Does nothing; the manager never calls it with this configuration, since visibility is always
     * false.
     */
    @Override
    public void onVisibleActivityNotify(final Notification notification) {
    }
}
