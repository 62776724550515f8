/*
 * Records voice into one WAV file in app storage and plays audio from a path, a byte buffer or an
 * HTTP URL, reporting record and player status. Recording uses a WavAudioRecorder plus a delayed
 * runnable on a background HandlerThread that stops it after one minute, and every stop path
 * cancels that runnable first. Record status changes go through a setter that notifies the single
 * listener, while player status is a plain field. Buffer and URL playback both end in the path
 * overload, which creates and releases the MediaPlayer. Activity-pause events stop recording and
 * playback.
 */
package com.lanberix.streamline.core.controller.manager

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread

import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.bus.interfaces.LanberixEvent
import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber
import com.lanberix.common.injector.Dependency
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.Global
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.AudioManager
import com.lanberix.streamline.core.controller.AudioManager.StatusChangeListener
import com.lanberix.streamline.core.controller.manager.WavAudioRecorder.State.RECORDING
import com.lanberix.streamline.core.entity.PlayerStatus
import com.lanberix.streamline.core.entity.RecordStatus
import com.lanberix.streamline.data.utils.PermissionHelper
import com.lanberix.streamline.data.utils.PermissionRequestCode
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.events.ApplicationStateEvent
import com.lanberix.streamline.net.helper.ConnectionHelper
import com.lanberix.streamline.ui.activity.main.MainActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

@Global
open class AudioManagerImpl: AudioManager, LanberixEventSubscriber {

    @Dependency
    private var context: Context? = null

    private var recorder: WavAudioRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Milliseconds saved by pausePlaying and restored by resumePlaying; stopping playback does not
     * reset it.
     */
    private var playbackPosition: Int = 0
    private var listener: StatusChangeListener? = null
    private val log: Logger = LoggerFactory.getLogger(AudioManagerImpl::class.java)

    var handlerThread = HandlerThread("AudioManagerHandlerThread")

    private var _recordStatus = RecordStatus.READY
    private var _playerStatus = PlayerStatus.STOPPED
    private val handler: Handler
    private val eventBus: LanberixEventBus

    /**
     * One shared instance so removeCallbacks cancels exactly the pending auto-stop; it ends with
     * STOPPED, unlike stopRecording() which ends with READY.
     */
    private val stopRecordingRunnable: Runnable

    /**
     * Writing through this property rather than _recordStatus is what notifies the listener, on
     * whichever thread set it, including the handler thread for the auto-stop.
     */
    protected var recordStatus: RecordStatus
        get() = _recordStatus
        set(value) {
            _recordStatus = value
            listener?.onChange()
        }

    /**
     * The thread must be started before its looper is read, because the looper exists only after
     * start().
     */
    init {
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus::class.java) as LanberixEventBus
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        eventBus.listenEvent(this, ApplicationStateEvent::class.java)
        stopRecordingRunnable = Runnable {
            stopRecording(RecordStatus.STOPPED)
        }
    }
    /**
     * Clears an active or failed recorder, deletes the last recording, and only then checks
     * permission, so a denied permission still leaves no old file; on success it re-arms the timer
     * and sets RECORDING before starting.
     */
    override fun startRecording() {

        stopRecorderIfNeed()

        resetRecorderIdNeed()

        val outputFile = File(getRecordingFilePath())
        if (outputFile.exists()) {
            val deleted = outputFile.delete()
            if (deleted) {
                log.toTrace("Recording file deleted successfully")
            } else {

                log.toTrace("Failed to delete the recording file")
            }
        }

        if (!checkRecordAudioPermission()) {
            // Returns without recording; nothing here starts recording once the permission is
            // granted.
            requestRecordAudioPermission()
            return
        }

        initRecorder()

        // Removing first keeps at most one pending auto-stop, so a restart at 40 s still gets a
        // full 60 s.
        handler.removeCallbacks(stopRecordingRunnable)
        handler.postDelayed(stopRecordingRunnable, MAX_RECORDING_TIME_MS)

        recordStatus = RecordStatus.RECORDING
        recorder?.start()
    }

    override fun stopRecording() {
        stopRecording(RecordStatus.READY)
    }

    override fun getBuffer(): ByteArray {
        // Wait until the recorder has finished writing the file
        while (recorder?.state === RECORDING) {
             // The loop neither sleeps nor times out; it ends only when the recorder leaves
             // RECORDING, e.g. after stopRecording or the auto-stop.
             log.toTrace("getBuffer loop - Not stopped recording")
        }

        val recordingFile = File(getRecordingFilePath())

        val bytes: ByteArray
        // Files.readAllBytes needs API 26, so older versions and read errors both yield an empty
        // array instead of an exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                bytes = Files.readAllBytes(recordingFile.toPath())
                return bytes
            } catch (e: IOException) {
                log.toError(e)
            }
        }
        return ByteArray(0)
    }

    override fun getRecorderStatus(): RecordStatus {
        return recordStatus
    }

    override fun setStatusChangeListener(listener: StatusChangeListener) {
        this.listener = listener
    }

    /**
     * Any current player is released first, so at most one MediaPlayer is held; prepare runs
     * synchronously, and on failure the half-built player is released and status is not set to
     * PLAYING.
     */
    override fun play(filePath: String) {
        stopPlaying()
        player = MediaPlayer()
        try {
            player?.setDataSource(filePath)
            player?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            player?.prepare()
        } catch (e: IOException) {
            log.toError(e)
            player?.release()
            player = null
            return
        } catch (e: IllegalArgumentException) {
            log.toError(e)
            player?.release()
            player = null
            return
        }

        // Natural completion releases the player and sets STOPPED, so resumePlaying has nothing to
        // resume afterwards.
        player?.setOnCompletionListener { mediaPlayer: MediaPlayer? ->
            stopPlaying()
        }

        player?.start()
        _playerStatus = PlayerStatus.PLAYING
    }

    override fun play(buffer: ByteArray) {
        var audioFile: File? = null
        try {
            // Each call makes a new temp file, removed once the player has opened it.
            audioFile = File.createTempFile("playing", ".wav")
            audioFile.deleteOnExit()
            FileOutputStream(audioFile).use { fos -> fos.write(buffer) }
        } catch (e: IOException) {
            log.toError(e)
        }
        // audioFile is non-null whenever createTempFile succeeded, even if the write then threw,
        // so that file is still passed to play.
        if (audioFile != null) {
            play(audioFile.absolutePath)
            audioFile.delete()
        }
    }

    /**
     * Reads the whole body into memory and plays it through the buffer overload; the connection is
     * disconnected in finally whether the status check or the read fails.
     */
    override fun play(fileUrl: String, jwt: String?) {
        try {
            val url = URL(fileUrl)
            val connection = connect("GET", url, jwt)
            val response = try {
                // Only 200, 201 and 202 pass; e.g. 204 or 404 throws a plain Exception with the
                // response message, which is not an IOException and so passes the catch below
                // unlogged.
                if (!isSuccessByResponseCode(connection.responseCode)) {
                    throw Exception(connection.responseMessage)
                }

                getResponse(connection)
            } finally {
                connection.disconnect()
            }

            // An empty body is skipped, leaving any current playback untouched.
            if (response.isNotEmpty()) {
                play(response)
            }
        } catch (e: IOException) {
            log.toError(e)
            // I/O failures are logged and still rethrown to the caller.
            throw e
        }
    }

    @Throws(IOException::class)
    fun connect(method: String?, url: URL, jwt: String?): HttpURLConnection {
        val builder = ConnectionHelper.Builder(log)
            .toURL(url.toString())
            .byHttpMethod(method)
            .withJwt(jwt)

        return builder.connect()
    }

    private fun isSuccessByResponseCode(responseCode: Int): Boolean {
        return responseCode == 200 || responseCode == 201 || responseCode == 202
    }

    @Throws(IOException::class)
    private fun getResponse(connection: HttpURLConnection): ByteArray {
        val inputStream = connection.getInputStream()
        var bytesRead: Int

        val buffer = ByteArrayOutputStream()
        val bufferArray = ByteArray(1024)
        try {
            // Reads in 1024-byte chunks until read returns -1; e.g. a 2500-byte body arrives as
            // 1024 + 1024 + 452 when each read fills the array.
            while ((inputStream.read(bufferArray, 0, bufferArray.size).also { bytesRead = it }) != -1) {
                buffer.write(bufferArray, 0, bytesRead)
            }
        } finally {
            inputStream.close()
        }
        log.toDebug("Response data size: " + buffer.size())
        return buffer.toByteArray()
    }

    override fun pausePlaying() {
        // Saves a position only while actually playing, so a second pause keeps the first
        // position.
        if (player != null && player!!.isPlaying) {
            player?.pause()
            playbackPosition = player?.currentPosition ?: 0
            _playerStatus = PlayerStatus.PAUSED
        }
    }

    override fun resumePlaying() {
        // Resumes only from PAUSED, seeking back to the saved position before start.
        if (_playerStatus === PlayerStatus.PAUSED) {
            player?.seekTo(playbackPosition)
            player?.start()
            _playerStatus = PlayerStatus.PLAYING
        }
    }

    open override fun stopPlaying() {
        if (player == null) {
            return
        }
        player?.stop()
        player?.release()
        player = null
        _playerStatus = PlayerStatus.STOPPED
    }

    override fun getPlayerStatus(): PlayerStatus {
        return _playerStatus
    }

    private fun checkRecordAudioPermission(): Boolean {
        return context?.let { PermissionHelper.accessAudioPermissionsGranted(it) } ?: false
    }

    private fun requestRecordAudioPermission() {
        // Asks only when a MainActivity singleton is registered; otherwise startRecording just
        // returns.
        if(DependencyInjector.containsSingleton(MainActivity::class.java)) {
            val activity = DependencyInjector.getInstance(MainActivity::class.java) ?: return
            PermissionHelper.requestAudioPermission(activity,
                PermissionRequestCode.MEDIA_ACTIVITY__RECORD_AUDIO.ordinal)
        }
    }

    private fun initRecorder() {
        // The recorder is created once and reused, re-pointed at the same file and re-prepared on
        // each start.
        if (recorder == null) {
            recorder = WavAudioRecorder.getInstance()
        }
        recorder?.setOutputFile(getRecordingFilePath())
        recorder?.prepare()
    }

    /**
     * Every stop path ends here: cancel the auto-stop, stop and reset the recorder, then set the
     * status, which notifies the listener.
     */
    private fun stopRecording(status: RecordStatus) {
        handler.removeCallbacks(stopRecordingRunnable)
        recorder?.stop()
        recorder?.reset()
        recordStatus = status
    }

    private fun stopRecorderIfNeed() {
        if (RECORDING !== recorder?.state) {
            return
        }

        stopRecording(RecordStatus.READY)
    }

    private fun resetRecorderIdNeed() {
        // Only a recorder in ERROR is replaced by a fresh instance pointed at the file;
        // initRecorder prepares it later.
        if (WavAudioRecorder.State.ERROR !== recorder?.state) {
            return
        }

        recorder?.release()
        recorder = WavAudioRecorder.getInstance()
        recorder?.setOutputFile(getRecordingFilePath())
    }

    private fun getAppExternalFilesDir(): String {
        // Uses the app-specific external dir; if that is null, falls back to a folder named after
        // the package under the shared external storage root.
        if(context?.getExternalFilesDir(null) != null) {
            return context!!.getExternalFilesDir(null)!!.absolutePath
        }
        else {
            return Environment.getExternalStorageDirectory().absolutePath.toString() + "/" + context!!.packageName
        }
    }

    private fun getRecordingFilePath(): String {
        return getAppExternalFilesDir() + "/recording.wav"
    }

    override fun getSubscriberClass(): Class<*> {
        return AudioManagerImpl::class.java
    }

    override fun onEvent(lanberixEvent: LanberixEvent?) {
        when (lanberixEvent) {
            is ApplicationStateEvent -> {
                // A recording in progress ends as STOPPED, the same status as a time-out, and any
                // playback is released.
                if(lanberixEvent.state == ApplicationStateEvent.State.ACTIVITY_PAUSE) {
                    if(RECORDING  === recorder?.state) {
                        stopRecording(RecordStatus.STOPPED)
                    }

                    stopPlaying()
                }
            }
        }
    }

    companion object {
        private const val MAX_RECORDING_TIME_MS: Long = 60000L  // 1 minute
    }
}
