/*
 * Wraps the AndroidX compat calls for checking, requesting and explaining runtime permissions, so
 * callers pass an Activity, Fragment or Context and a vararg list of permission names. Checks
 * compare each result with PackageManager.PERMISSION_GRANTED, and the Activity rationale check
 * reuses isPermissionGranted for each permission.
 */
package com.lanberix.streamline.data.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * A helper utility for processing permissions
 */
object PermissionUtils {

    @JvmStatic
    fun isPermissionGranted(context: Context, vararg permissions: String): Boolean {
        // Every permission must be granted, so one denied entry makes the result false, and an
        // empty vararg yields true because all() holds on an empty array.
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    @JvmStatic
    fun isPermissionResultGranted(grantResult: Int): Boolean {
        return grantResult == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun requestPermissions(activity: Activity, requestCode: Int, vararg permissions: String) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun requestPermissions(fragment: Fragment, requestCode: Int, vararg permissions: String) {
        fragment.requestPermissions(permissions, requestCode)
    }

    /**
     * Checks if the permission was denied permanently.
     * Returns true if each permission is either granted or its rationale should be shown
     */
    fun shouldShowRequestPermissionRationale(
        activity: Activity,
        vararg permissions: String
    ): Boolean {
        // For example, with one granted permission and one denied permission that has no rationale
        // to show, the second fails both tests and the result is false.
        return permissions.all { permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permission
            ) || isPermissionGranted(activity, permission)
        }
    }

    /**
     * Unlike the Activity overload, this takes a single permission and does not count an already
     * granted permission as passing.
     */
    fun shouldShowRequestPermissionRationale(fragment: Fragment, permission: String): Boolean {
        return fragment.shouldShowRequestPermissionRationale(permission)
    }

}
