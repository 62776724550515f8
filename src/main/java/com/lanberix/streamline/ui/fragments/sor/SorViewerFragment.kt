/*
 * Displays a .sor trace in a viewer page loaded into a WebView, downloading the file first when
 * the arguments say it is not yet local. onViewCreated reads the arguments and then calls either
 * open or download. download registers a subscriber for DownloadCompletedEvent and starts the
 * gallery consumer's download. The subscriber matches the finished file by name and passes it to
 * onDownloaded, which calls open. open resolves the file on a worker thread, extracting the first
 * .sor from a .zip into the cache directory, and posts a File to showSor or an error String to
 * showMessage on the UI thread. saveState writes the argument fields back under the same keys
 * onViewCreated reads.
 */
package com.lanberix.streamline.ui.fragments.sor

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.bus.interfaces.LanberixEvent
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.gallery.Gallery
import com.lanberix.gallery.model.GalleryItem
import com.lanberix.streamline.R
import com.lanberix.streamline.events.DownloadCompletedEvent
import com.lanberix.streamline.navigation.AboveFragment
import com.lanberix.streamline.ui.activity.main.MainView
import com.lanberix.streamline.utils.StringUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Shows a .sor trace in the bundled viewer (assets/sor/) hosted in a WebView.
 * A .sor that is not on the device yet is downloaded first. A .sor inside a .zip
 * archive is extracted from that archive before it is shown.
 */
class SorViewerFragment : AboveFragment {

    constructor() : super(SorViewerFragment::class.java)

    private var sorTitle: String = ""
    private var filePath: String = ""
    private var fileName: String = ""
    /**
     * Defaults to true, so arguments without KEY_DOWNLOADED send filePath straight to open.
     */
    private var downloaded: Boolean = true
    /**
     * The item the consumer downloads when downloaded is false; its serverRelativePath also gives
     * the file name the subscriber waits for.
     */
    private var downloadItem: GalleryItem? = null
    /**
     * Mirrors the last setLoading value so onActivityCreated can reapply the action bar progress
     * state.
     */
    private var loading = false

    private lateinit var webView: WebView
    private lateinit var message: TextView

    /**
     * download registers downloadSubscriber on this bus, and onDownloaded and onDestroyView
     * unregister it.
     */
    private val eventBus = DependencyInjector.getInstance(
        GreenRobotEventBus::class.java
    )

    // Watches the download to see whether the .sor/.zip arrived on this device.
    private val downloadSubscriber: LanberixEventSubscriber = object : LanberixEventSubscriber {
        override fun getSubscriberClass(): Class<*> {
            return SorViewerFragment::class.java
        }

        override fun onEvent(lanberixEvent: LanberixEvent) {
            // The cast relies on DownloadCompletedEvent being the only type passed to listenEvent
            // in download.
            val download = (lanberixEvent as DownloadCompletedEvent).download
            val expectedFileName = downloadFileName()
            // Only base names are compared, so a serverRelativePath of "traces/a.zip" matches any
            // completed download whose destination is named a.zip. A null expected name never
            // matches.
            if (download.destination.name == expectedFileName) {
                onDownloaded(download.destination)
            }
        }
    }

    /**
     * Empty until onViewCreated reads KEY_TITLE.
     */
    override val title: String
        get() = sorTitle

    override val actionBarMenuID: Int
        get() = R.menu.empty

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_sor_viewer, container, false)
        webView = view.findViewById(R.id.webView)
        message = view.findViewById(R.id.message)
        return view
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        val arguments = arguments
        if (arguments != null) {
            sorTitle = arguments.getString(KEY_TITLE, "")
            filePath = arguments.getString(KEY_FILE_PATH, "")
            fileName = arguments.getString(KEY_FILE_NAME, "")
            downloaded = arguments.getBoolean(KEY_DOWNLOADED, true)
            downloadItem = arguments.getParcelable(KEY_DOWNLOAD_ITEM)
        }

        getMainView().setActionBarTitle(sorTitle)
        // The back arrow delegates to the activity's back handling and does nothing while the
        // fragment has no activity.
        getMainView().showBackArrowButton(
            View.OnClickListener {
                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                    activity.onBackPressed()
                }
            }
        )

        // download shows a message instead of a spinner when the download cannot start.
        if (downloaded) {
            open(File(filePath))
        } else {
            download()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Shows fileName with ".zip" and then ".sor" stripped, so "trace.sor.zip" becomes "trace".
        setActionBarSubTitle(displayName(fileName))
        // Reapplies the stored flag so the action bar progress matches a load begun earlier.
        setLoading(loading)
    }

    override fun onDestroyView() {
        // Stops a download that finishes after the view is gone from reaching onDownloaded.
        eventBus.unregister(downloadSubscriber)

        val mainView: MainView? = getMainView()
        if (mainView != null) {
            // Clears any progress indicator that setLoading left on the shared action bar.
            mainView.hideActionbarProgress()
        }
        super.onDestroyView()
    }

    /**
     * Because onDownloaded updates downloaded and filePath, the saved state points at the local
     * copy once a download has finished.
     */
    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        outState.putString(KEY_TITLE, sorTitle)
        outState.putString(KEY_FILE_PATH, filePath)
        outState.putString(KEY_FILE_NAME, fileName)
        outState.putBoolean(KEY_DOWNLOADED, downloaded)
        outState.putParcelable(KEY_DOWNLOAD_ITEM, downloadItem)
    }

    /**
     * Returns the last path segment of serverRelativePath, or null when there is no item or no
     * path.
     */
    private fun downloadFileName(): String? {
        val item = downloadItem
        if (item == null) {
            return null
        }
        val serverRelativePath = item.serverRelativePath
        return if (serverRelativePath != null) StringUtils.getFileNameFromPath(serverRelativePath) else null
    }

    /**
     * The checks run in order: file availability, connectivity, then the consumer's own
     * permission. The first check that fails shows its message, and nothing is subscribed.
     */
    private fun download() {
        val consumer = Gallery.consumer
        val item = downloadItem
        if (consumer == null || item == null || item.serverRelativePath == null
            || item.serverRelativePath.length == 0
        ) {
            showMessage(getString(R.string.sor_file_not_available))
            return
        }
        if (!consumer.isInternetAvailable()) {
            showMessage(getString(R.string.custom_attachments_error_downloading_offline))
            return
        }
        if (!consumer.canDownload()) {
            showMessage(consumer.getCannotDownloadError())
            return
        }
        // The subscription is made before consumer.download, so a listener exists when the
        // completion event is posted.
        eventBus.listenEvent(
            downloadSubscriber,
            DownloadCompletedEvent::class.java
        )
        setLoading(true)
        consumer.download(item)
    }

    private fun onDownloaded(file: File) {
        // Unregistering first means later events with the same name do not open the file again.
        eventBus.unregister(downloadSubscriber)
        downloaded = true
        filePath = file.absolutePath
        open(file)
    }

    /** Resolves the .sor to show (extracting it from a .zip on a background thread) then displays it. */
    private fun open(file: File) {
        // The context, cache directory and message text are read here on the UI thread. The worker
        // then needs only getActivity from the fragment.
        val context: Context = requireContext()
        val cacheDir = context.getCacheDir()
        val notInArchive = getString(R.string.sor_file_not_in_archive, fileName)
        setLoading(true)
        Thread(
            Runnable {
                // Ends up as either a File to show or a String to display as an error.
                var result: Any?
                try {
                    if (isZipFile(file.name)) {
                        result = extractSor(
                            file,
                            File(cacheDir, "sor/" + file.name)
                        )
                        if (result == null) {
                            // A null result means the archive had no .sor entry, so the localized
                            // text naming fileName is shown.
                            result = notInArchive
                        }
                    } else {
                        // A non-zip file is shown as it is, whatever its extension.
                        result = file
                    }
                } catch (exception: IOException) {
                    val message = exception.message
                    // Uses the exception message, or toString when the message is null. Only
                    // IOException is caught here.
                    result = if (message != null) message else exception.toString()
                }

                val outcome = result
                // Without an activity there is no UI thread to post to, so the result is dropped.
                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                    activity.runOnUiThread(
                        Runnable {
                            // The fragment may have been detached or its view destroyed while the
                            // worker ran. webView and message belong to that view.
                            if (!isAdded() || getView() == null) {
                                return@Runnable
                            }
                            setLoading(false)
                            if (outcome is File) {
                                showSor(outcome)
                            } else {
                                showMessage(outcome as String)
                            }
                        }
                    )
                }
            }
        ).start()
    }

    /**
     * Stores the flag and toggles the action bar progress. With no MainView only the flag changes.
     */
    private fun setLoading(loading: Boolean) {
        this.loading = loading
        val mainView: MainView? = getMainView()
        if (loading) {
            mainView?.showActionbarProgress()
        } else {
            mainView?.hideActionbarProgress()
        }
    }

    private fun showMessage(text: String) {
        // Clearing loading here means every early return in download leaves no spinner running.
        setLoading(false)
        webView.visibility = View.GONE
        message.visibility = View.VISIBLE
        message.text = text
    }

    /** Loads the bundled viewer and exposes the .sor to it through [SorBridge]. */
    private fun showSor(file: File) {
        message.visibility = View.GONE
        webView.visibility = View.VISIBLE

        val settings: WebSettings = webView.settings
        // JavaScript is needed for the page to call the bridge. Pinch zoom stays available while
        // the on-screen zoom buttons are hidden.
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false

        // An object added with addJavascriptInterface is visible to the page only from the next
        // load, so this call must come before loadUrl.
        webView.addJavascriptInterface(SorBridge(file), BRIDGE_NAME)
        webView.loadUrl(PAGE_URL)
    }

    /** Serves the .sor to the viewer as base64. */
    private class SorBridge internal constructor(private val file: File) {
        /**
         * Reads the whole file on every call and returns it as base64 without line breaks.
         */
        @JavascriptInterface
        fun getSorBase64(): String {
            return Base64.encodeToString(
                file.readBytes(),
                Base64.NO_WRAP
            )
        }

        @JavascriptInterface
        fun getFileName(): String {
            // For an archive this is the extracted .sor's name, not the zip's.
            return file.name
        }

        // Results posted back by the viewer are ignored.
        @JavascriptInterface
        fun onResult(json: String) {
        }
    }

    companion object {
        const val KEY_TITLE: String = "title"
        const val KEY_FILE_PATH: String = "file_path"
        const val KEY_FILE_NAME: String = "file_name"
        const val KEY_DOWNLOADED: String = "downloaded"
        const val KEY_DOWNLOAD_ITEM: String = "download_item"

        /**
         * The viewer page bundled in the app's assets.
         */
        private const val PAGE_URL = "file:///android_asset/sor/index.html"
        /**
         * The name of the global object the page uses to reach SorBridge.
         */
        private const val BRIDGE_NAME = "SorBridge"
        private const val SOR_EXTENSION = ".sor"
        private const val ZIP_EXTENSION = ".zip"

        // Largest .sor that is extracted from an archive.
        private const val MAX_SOR_BYTES = 64L * 1024 * 1024

        /**
         * The suffix check ignores case, so "TRACE.SOR" counts. A null name gives false.
         */
        fun isSorFile(fileName: String?): Boolean {
            return fileName != null && fileName.endsWith(SOR_EXTENSION, true)
        }

        fun isZipFile(fileName: String?): Boolean {
            return fileName != null && fileName.endsWith(ZIP_EXTENSION, true)
        }

        /**
         * A .sor, or a .zip that is presumed to contain one - the latter is confirmed (as a
         * real .sor inside) only once the archive is actually extracted.
         */
        @JvmStatic
        fun isSorOrZipFile(fileName: String?): Boolean {
            return isSorFile(fileName) || isZipFile(fileName)
        }

        /**
         * Matches entries under a top-level __MACOSX/ folder, or entries whose base name starts
         * with "._" (AppleDouble files).
         */
        private fun isMacMetadata(entryName: String): Boolean {
            return entryName.startsWith("__MACOSX/") || File(entryName).name.startsWith("._")
        }

        /**
         * Copies the first .sor entry of [zip] into [targetDir]. Directories and macOS
         * metadata are skipped.
         *
         * @return the extracted file, or null if the archive holds no .sor
         * @throws IOException if extraction fails or the entry is larger than MAX_SOR_BYTES
         */
        @Throws(IOException::class)
        @JvmStatic
        fun extractSor(zip: File, targetDir: File): File? {
            // Throws only when the directory neither exists nor can be created.
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                throw IOException("Cannot create " + targetDir.absolutePath)
            }
            // The trailing separator keeps a sibling such as "/cache/sor/a.zip2" from passing the
            // prefix test for "/cache/sor/a.zip".
            val targetRoot = targetDir.canonicalPath + File.separator
            ZipInputStream(
                BufferedInputStream(
                    FileInputStream(zip),
                    8 * 1024
                )
            ).use { input ->
                while (true) {
                    // A null entry means the archive is exhausted, and the method returns null.
                    val entry: ZipEntry = input.nextEntry ?: break
                    if (entry.isDirectory() || !isSorFile(entry.name) || isMacMetadata(entry.name)) {
                        continue
                    }
                    // Only the entry's base name is kept, so "dir/sub/x.sor" is written to
                    // targetDir/x.sor, replacing any file of that name.
                    val outFile = File(targetDir, File(entry.name).name)
                    val canonicalOut: String = outFile.canonicalPath
                    // Rejects any output path whose canonical form resolves outside targetDir.
                    if (!canonicalOut.startsWith(targetRoot)) {
                        throw IOException("Bad zip entry " + entry.name)
                    }
                    BufferedOutputStream(
                        FileOutputStream(outFile),
                        8 * 1024
                    ).use { out ->
                        copyLimited(
                            input,
                            out
                        )
                    }
                    // Returns on the first match, so later .sor entries are never read. The use
                    // blocks close both streams.
                    return outFile
                }
            }
            return null
        }

        /**
         * Copies the current zip entry to [output], one 8 KiB read at a time. Throws once
         * more than MAX_SOR_BYTES have been read rather than truncating.
         */
        @Throws(IOException::class)
        private fun copyLimited(
            input: ZipInputStream,
            output: OutputStream
        ) {
            val buffer = ByteArray(8 * 1024)
            var total: Long = 0
            var read: Int
            // On a ZipInputStream, read returns -1 at the end of the current entry, so only this
            // entry is copied.
            while ((input.read(buffer).also { read = it }) >= 0) {
                total += read
                // The limit is 64 * 1024 * 1024 = 67,108,864 bytes. An entry of exactly that size
                // passes, and one byte more throws.
                if (total > MAX_SOR_BYTES) {
                    throw IOException(
                        "The .sor file in the archive is larger than "
                            + MAX_SOR_BYTES + " bytes"
                    )
                }
                output.write(
                    buffer,
                    0,
                    read
                )
            }
        }

        @JvmStatic
        fun displayName(fileName: String?): String {
            // A null name gives an empty string.
            var name = fileName ?: return ""
            // .zip is stripped before .sor, so "a.sor.zip" gives "a" while "a.zip.sor" gives
            // "a.zip".
            if (isZipFile(name)) {
                name = name.dropLast(ZIP_EXTENSION.length)
            }
            if (isSorFile(name)) {
                name = name.dropLast(SOR_EXTENSION.length)
            }
            return name
        }
    }
}
