package com.lanberix.streamline.co_core.adapter

import android.content.Context
import android.net.Uri
import com.lanberix.streamline.core.helper.FileHelper
import com.lanberix.streamline.data.file.FileProvider
import java.io.File

/**
 * Content Uris for the domain layer through the app's FileProvider authority
 * ("com.lanberix.streamline.provider"), as FileHelper gives them.
 */
class FileProviderDefault(private val context: Context? = null) : FileProvider {

    override fun uriFromFile(context: Context, file: File): Uri {
        return FileHelper.uriFromFile(context, file)
    }
}
