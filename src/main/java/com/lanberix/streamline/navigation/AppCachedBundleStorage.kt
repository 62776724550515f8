/*
 * Persists one Bundle in a cache file by marshalling it through a Parcel, and reads it back. save
 * returns at once and does the write later on the IO dispatcher, through a temp file that is
 * renamed over the target. Because of that, a restore right after a save may still read the
 * previous file. restore reads on the calling thread and returns an empty Bundle when the file is
 * missing or cannot be read.
 */
package com.lanberix.streamline.navigation

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppCachedBundleStorage(context: Context) : BundleStorage {

    private val log: Logger = LoggerFactory.getLogger(AppCachedBundleStorage::class.java)

    /**
     * A single file in the app cache directory; each successful save replaces it.
     */
    private val bundleFile = File(context.cacheDir, "ss")

    override fun save(bundle: Bundle) {
        // The caller gets no result, and a failure is only logged.
        GlobalScope.launch {
            saveBundleToFile(bundle)
        }
    }

    override fun restore(): Bundle {
        val parcel = Parcel.obtain()
        val result = Bundle()
        try {
            val buffer = FileInputStream(bundleFile).use { fis ->
                val size = fis.channel.size()
                // The array is sized from the channel length, so the whole file goes into one
                // buffer.
                ByteArray(size.toInt()).apply {
                    fis.read(this, 0, this.size)
                }
            }
            parcel.unmarshall(buffer, 0, buffer.size)
            // Rewind after unmarshall so that readBundle starts at the first byte.
            parcel.setDataPosition(0)
            // This class loader is used to recreate any Parcelable values stored in the Bundle.
            parcel.readBundle(NavigationPage::class.java.classLoader)?.let {
                result.putAll(it)
            }
        } catch (e: Exception) {
            log.toError(e)
        } finally {
            parcel.recycle()
        }
        return result
    }

    private suspend fun saveBundleToFile(bundle: Bundle): Unit = withContext(Dispatchers.IO) {
        val parcel = Parcel.obtain()
        var tmpFile: File? = null
        try {
            // The prefix must have at least three characters; "ss" alone would throw.
            tmpFile = File.createTempFile("${bundleFile.name}_", ".tmp", bundleFile.parentFile)
            FileOutputStream(tmpFile).use { os ->
                bundle.writeToParcel(parcel, 0)
                os.write(parcel.marshall())
                // Forces the bytes to disk before the rename, so the target is not swapped for a
                // partly written file.
                os.fd.sync()
            }
            // The temp file is in the same directory, so renameTo can replace the target in one
            // step. If the rename fails, the temp file is dropped and the old data stays.
            if (!tmpFile.renameTo(bundleFile)) tmpFile.delete()
        } catch (e: Exception) {
            tmpFile?.delete()
            log.toError(e)
        } finally {
            parcel.recycle()
        }
    }

}
