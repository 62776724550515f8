/*
 * Checks and requests the app's runtime permissions for location, camera and audio, choosing the
 * permission set by API level. All checks and requests go through PermissionUtils with a
 * caller-supplied request code. Request methods come in two kinds: those without a callback send
 * the request whether or not a rationale is due, while those taking showRationale, when a
 * rationale is due, request only if that callback returns true, so the caller can show its own
 * explanation first or cancel. allPermissionsGranted checks the grant-result array a caller gets
 * back for a request.
 */
package com.lanberix.streamline.data.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import com.lanberix.streamline.data.utils.PermissionUtils.isPermissionGranted
import com.lanberix.streamline.data.utils.PermissionUtils.isPermissionResultGranted
import com.lanberix.streamline.data.utils.PermissionUtils.requestPermissions
import com.lanberix.streamline.data.utils.PermissionUtils.shouldShowRequestPermissionRationale

object PermissionHelper {

    fun allNeededPermissionsGranted(context: Context): Boolean {
        // Below API 29 background location always counts as granted, so the result there depends
        // only on fine location.
        return foregroundLocationGranted(context) && backgroundLocationGranted(context)
    }

    fun foregroundLocationGranted(context: Context): Boolean {
        return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun backgroundLocationGranted(context: Context): Boolean {

        //apis < 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true
        }

        return isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    fun requestAllNeededPermissions(activity: Activity, requestCode: Int) {
        // The requested set depends on the API level; see getAllNeededPermissions.
        val permissions = getAllNeededPermissions()

        requestPermissions(
            activity,
            requestCode,
            *permissions
        )
    }

    fun requestBackgroundLocationPermission(activity: Activity, requestCode: Int) {
        // Requests background location alone; on API 30 and up getAllNeededPermissions leaves it
        // out, so this is the only method here that requests it there.
        requestPermissions(
            activity,
            requestCode,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
    }

    private fun getAllNeededPermissions(): Array<String> {

        //foreground only location service background locations aren't enforced in apis lower than 29.
        // so we only need to request the regular location access permission
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION);

        //android 29
        //in order to have background locations as needed for the app get the background
        //location permission
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        return permissions.toTypedArray();
    }

    fun allPermissionsGranted(grantResults: IntArray): Boolean {
        // An empty array yields false; the platform delivers empty result arrays when a request is
        // cancelled.
        return if (grantResults.isNotEmpty()) {
            grantResults.all { result: Int ->
                isPermissionResultGranted(result)
            }

        } else {
            false
        }
    }

    fun accessLocationPermissionsGranted(context: Context): Boolean {

        //apis before 30
        var locationPermission: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            //api was 29
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {

                //assume background location request
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            } else {
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

        return isPermissionGranted(context, locationPermission)
    }

    @JvmStatic
    fun accessCameraPermissionsGranted(context: Context): Boolean {
        return isPermissionGranted(context, Manifest.permission.CAMERA)
    }

    @JvmStatic
    fun requestCameraPermission(fragment: Fragment, requestCode: PermissionRequestCode) {
        // The enum's ordinal is used as the int request code; PermissionRequestCode.get maps it
        // back, with UNDEFINED for unknown values.
        requestCameraPermission(fragment, requestCode.ordinal)
    }

    //fragment request camera permission
    @JvmStatic
    fun requestCameraPermission(fragment: Fragment, requestCode: Int) {

        val permission = Manifest.permission.CAMERA

        if (!shouldShowRequestPermissionRationale(fragment, permission)) {
            requestPermissions(
                fragment,
                requestCode,
                permission
            )
        } else {
            requestPermissions(
                fragment,
                requestCode,
                permission
            )
        }
    }

    fun requestCameraPermission(fragment: Fragment, requestCode: Int, showRationale: () -> Boolean) {

        val permission = Manifest.permission.CAMERA

        if (!shouldShowRequestPermissionRationale(fragment, permission)) {
            requestPermissions(
                fragment,
                requestCode,
                permission
            )
        } else {
            // When a rationale is due and showRationale returns false, no request is made and the
            // caller must try again later.
            if (showRationale()) {
                requestPermissions(
                    fragment,
                    requestCode,
                    permission
                )
            }
        }
    }

    fun requestCameraPermission(activity: Activity, requestCode: Int) {

        val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

        // Same flow as the fragment overload, with the single permission passed as a one-element
        // vararg.
        if (!shouldShowRequestPermissionRationale(activity, *permissions)) {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        } else {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        }
    }

    fun requestCameraPermission(activity: Activity, requestCode: Int, showRationale: () -> Boolean) {

        val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

        // If no rationale is due the request goes out at once and showRationale is never called.
        if (!shouldShowRequestPermissionRationale(activity, *permissions)) {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        } else {
            if (showRationale()) {
                requestPermissions(
                    activity,
                    requestCode,
                    *permissions
                )
            }
        }
    }

    @JvmStatic
    fun shouldShowCameraPermissionRationale(activity: Activity): Boolean {
        // Thin wrappers so Java callers can query the camera rationale for an activity or a
        // fragment.
        return shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
    }

    @JvmStatic
    fun shouldShowCameraPermissionRationale(fragment: Fragment): Boolean {
        return shouldShowRequestPermissionRationale(fragment, Manifest.permission.CAMERA)
    }

    //utility for managing permissions related to showing the camera view
    fun accessCameraViewPermissionsGranted(context: Context): Boolean {

        // Both camera and audio must be granted; this is the same pair getCameraViewPermissions
        // requests, so the two lists must change together.
        return isPermissionGranted(context, Manifest.permission.CAMERA)
                    && isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)
    }

    fun requestCameraViewPermission(activity: Activity, requestCode: Int) {

        // Requests camera and audio together in one request under one request code.
        val permissions: Array<String> = getCameraViewPermissions()

        if (!shouldShowRequestPermissionRationale(activity, *permissions)) {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        } else {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        }
    }

    fun requestCameraViewPermission(activity: Activity, requestCode: Int, showRationale: () -> Boolean) {

        val permissions: Array<String> = getCameraViewPermissions()

        if (!shouldShowRequestPermissionRationale(activity, *permissions)) {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        } else {
            if (showRationale()) {
                requestPermissions(
                    activity,
                    requestCode,
                    *permissions
                )
            }
        }
    }

    fun getCameraViewPermissions(): Array<String> {
        // A new array is built on each call, so callers may change the result.
        return arrayOf( Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO )
    }

    fun accessAudioPermissionsGranted(context: Context): Boolean {
        // Audio alone, without the camera needed for the camera view.
        return isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)
    }

    fun requestAudioPermission(activity: Activity, requestCode: Int) {

        val permissions: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO)

        if (!shouldShowRequestPermissionRationale(activity, *permissions)) {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        } else {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        }
    }

    fun requestAudioPermission(activity: Activity, requestCode: Int, showRationale: () -> Boolean) {

        // Same rationale flow as the camera-view overload but for audio only.
        val permissions: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO)

        if (!shouldShowRequestPermissionRationale(activity, *permissions)) {
            requestPermissions(
                activity,
                requestCode,
                *permissions
            )
        } else {
            if (showRationale()) {
                requestPermissions(
                    activity,
                    requestCode,
                    *permissions
                )
            }
        }
    }

    /**
     * Generic single-permission form of the fragment flows above, for any permission string.
     */
    fun requestPermissionWithRationale(fragment: Fragment, requestCode: Int, permission: String, showRationale: () -> Boolean) {

        if (!shouldShowRequestPermissionRationale(fragment, permission)) {
            requestPermissions(fragment, requestCode, permission)
        } else {
            if (showRationale()) {
                requestPermissions(fragment, requestCode, permission)
            }
        }
    }

    /**
     * Because permissions is a trailing vararg, showRationale must be passed inside the
     * parentheses, before the permission strings.
     */
    fun requestPermissionWithRationale(activity: Activity, requestCode: Int, showRationale: () -> Boolean, vararg permissions: String) {

        if (!shouldShowRequestPermissionRationale(activity, *permissions)) {
            requestPermissions(activity, requestCode, *permissions)
        } else {
            if (showRationale()) {
                requestPermissions(activity, requestCode, *permissions)
            }
        }
    }
}
