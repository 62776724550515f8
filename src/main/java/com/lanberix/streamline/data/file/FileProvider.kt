/*
 * Contract for turning a File into a Uri, given a Context.
 */
package com.lanberix.streamline.data.file

import android.content.Context
import android.net.Uri

import java.io.File

interface FileProvider {
    fun uriFromFile(context: Context, file: File): Uri
}
