/*
 * Reads the current screen orientation and the rotation settings that OrientationHelper builds on.
 * getOrientation normally returns the resource configuration's orientation, but on API 25 it
 * derives portrait or landscape from the display rotation reported by the deprecated
 * Display.getOrientation. isRotationEnabled and isSettingPortrait read the auto-rotate and locked
 * user rotation system settings.
 */
package com.lanberix.streamline.data.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.view.Surface
import android.view.WindowManager

object OrientationUtils {

    fun isPortrait(activity: Activity): Boolean {
        return getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT
    }

    fun isLandscape(activity: Activity): Boolean {
        return getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE
    }

    fun getOrientation(activity: Activity): Int {

        // Matches API 25 only; every other level uses the configuration value.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            return getOrientationForApi25(activity)
        }

        return activity.resources.configuration.orientation
    }

    private fun getOrientationForApi25(activity: Activity): Int {
        val angle = getScreenOrientation(activity) // deprecated
        // The display rotation is a Surface constant, not degrees: 0 or 2 gives portrait, 1 or 3
        // gives landscape.
        return if (angle == Surface.ROTATION_0 || angle == Surface.ROTATION_180) {
            Configuration.ORIENTATION_PORTRAIT
        } else {
            Configuration.ORIENTATION_LANDSCAPE
        }
    }

    fun isRotationEnabled(context: Context): Boolean {
        // A missing setting counts as 0, so auto-rotate is reported off.
        return Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

    fun isSettingPortrait(context: Context): Boolean {
        // True only for ROTATION_0; a locked rotation of 180 degrees returns false here.
        return getUserRotation(context) == 0
    }

    private fun getUserRotation(context: Context): Int {
        // Without a default, Settings.System.getInt throws SettingNotFoundException when
        // USER_ROTATION is absent, and isSettingPortrait passes that on.
        return Settings.System.getInt(context.contentResolver, Settings.System.USER_ROTATION)
    }

    @Deprecated("Uses deprecated methods")
    fun getScreenOrientation(context: Context): Int {

        val windowService = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowService.defaultDisplay

        // Returns a Surface.ROTATION_* value from 0 to 3.
        return display.orientation
    }
}
