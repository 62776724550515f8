package com.lanberix.streamline.data.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * Builds the intents the app hands to other apps.
 */
object IntentUtils {

    /**
     * ACTION_SEND intent carrying [file] through the app's FileProvider
     * ("com.lanberix.streamline.provider"), with read access granted to the receiver. The caller
     * sets the MIME type.
     */
    @JvmStatic
    fun share(context: Context, file: File): Intent {
        val uri = FileProvider.getUriForFile(context, "com.lanberix.streamline.provider", file)
        return Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Opens this app's page in the system settings, where the user can grant permissions.
     */
    @JvmStatic
    fun appSettings(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
