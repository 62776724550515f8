/*
 * Supplies the notification manager with a context, a small icon, the activity that a tap opens, a
 * visibility check and an in-app delivery callback.
 */
package com.lanberix.streamline.notification;

import android.app.Activity;
import android.content.Context;

public interface Configuration {

    Context getContext();

    int getIconDrawableId();

    Class<? extends Activity> getResponsibleActivityClass();

    boolean isResponsibleActivityVisible();

    void onVisibleActivityNotify(Notification notification);
}
