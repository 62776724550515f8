/*
 * Tracks the system auto-rotate setting and turns the rotation settings into activity orientation
 * modes. Registering a listener creates a content observer on the accelerometer-rotation setting;
 * on each change the observer re-reads the setting through OrientationUtils and passes the boolean
 * to the listener. Observers live in one shared map keyed by listener hash code, and each stays
 * attached to the content resolver until one of the two unregister methods removes it.
 * getScreenOrientation picks a sensor orientation mode from the same settings, and
 * getOrientationName turns that mode into a label.
 */
package com.lanberix.streamline.data.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.view.Surface

object OrientationHelper {

    /**
     * Keyed by listener hashCode, so registering the same listener twice replaces the stored
     * observer and only the latest one is reached by the unregister methods; insertion order is
     * kept.
     */
    private val rotationListeners: MutableMap<Int, ContentObserver> = LinkedHashMap()

    //unregister it's important to avoid leaks
    fun registerRotationStateListener(context: Context, listener: OnOrientationStateChangeListener) {
        val screenRotationMode = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)

        // Handler() with no arguments binds to the calling thread's looper, so registration must
        // happen on a thread that has one, and onChange then runs on that thread.
        val screenRotationModeObserver = object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                // The value is read fresh from settings rather than from the notification, so the
                // listener gets true only when the setting currently equals 1.
                var onOrientationStateChangeEvent = OrientationUtils.isRotationEnabled(context)
                listener.onChanged(onOrientationStateChangeEvent)
            }
        }

        // Passing true also reports changes to URIs below the setting's URI.
        context.contentResolver.registerContentObserver(screenRotationMode, true, screenRotationModeObserver)

        rotationListeners[listener.hashCode()] = screenRotationModeObserver
    }

    fun unregisterRotationStateListener(context: Context, listener: OnOrientationStateChangeListener) {
        // Unregisters only if this listener has a stored observer; for an unknown listener both
        // steps do nothing.
        rotationListeners[listener.hashCode()]?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        rotationListeners.remove(listener.hashCode())
    }

    fun unregisterRotationStateListeners(context: Context) {
        // Each stored observer is unregistered through the given context's resolver, whichever
        // context registered it.
        for (observer in rotationListeners.values) {
            context.contentResolver.unregisterContentObserver(observer)
        }

        rotationListeners.clear()
    }

    fun getScreenOrientation(activity: Activity): Int {

        // With auto-rotate on the sensor picks freely; otherwise the locked user rotation decides:
        // 0 or 180 gives portrait, and 90 or 270 give landscape.
        return if (OrientationUtils.isRotationEnabled(activity)) { // Rotation
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else if (OrientationUtils.isSettingPortrait(activity) ||
            Settings.System.getInt(activity.contentResolver, Settings.System.USER_ROTATION, Surface.ROTATION_0) == Surface.ROTATION_180) { // Portrait
            // Example: auto-rotate off and USER_ROTATION 2 (ROTATION_180) gives SENSOR_PORTRAIT;
            // USER_ROTATION 1 or 3 fails both tests and falls through to SENSOR_LANDSCAPE. The
            // first test reads USER_ROTATION without a default, so it can throw when the setting
            // is absent.
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else { // Landscape
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    fun getOrientationName(orientation: Int): String {
        // Only the three modes getScreenOrientation returns have names; any other constant, such
        // as SCREEN_ORIENTATION_PORTRAIT, yields "undefined".
        return when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> { "landscape" }
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> { "portrait" }
            ActivityInfo.SCREEN_ORIENTATION_SENSOR -> { "both" }
            else -> { "undefined" }
        }
    }
}
