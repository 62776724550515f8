package com.lanberix.streamline.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.activity.main.MainActivity

import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that shows an ongoing notification while Streamline is working.
 */
class StreamlineForegroundService : Service() {
    companion object {
        private const val CHANNEL_ID = "streamline_foreground_channel"
        private const val ONGOING_NOTIFICATION_ID = 1337

        private val log: Logger = LoggerFactory.getLogger(
            StreamlineForegroundService::class.java
        )
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others; onDestroy cancels only the
     * children.
     */
    private val lifecycleScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Counts consecutive times NotificationManager was null; reset to 0 once it is found.
     */
    private var retryCount = 0
    private val maxRetries = 3 // Limit retries

    override fun onCreate() {
        log.toDebug("Streamline foreground: on create")
        super.onCreate()
        startForegroundSafely()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log.toDebug(
            String.format(
                Locale.US,
                "Streamline foreground: on start command, flags: %d, id: %d", flags, startId
            )
        )
        return START_STICKY // will try to re-create the service if killed by the system
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        log.toDebug("Streamline foreground: on destroy")
        // Stops pending channel retries and any notification build still running.
        lifecycleScope.coroutineContext.cancelChildren()
        super.onDestroy()
    }

    /**
     * Starts the foreground notification attached to this service.
     * On failure the error is logged and the service stops itself.
     */
    private fun startForegroundSafely() {
        try {
            startForeground()
        } catch (e: Exception) {
            log.toError("Streamline foreground: failed to start")
            log.toError(e)
            stopSelf()
        }
    }

    /**
     * Create the foreground notification and start the foreground service
     */
    private fun startForeground() {
        // The channel and notification are built off the main thread; only startForeground is
        // switched to Main.
        lifecycleScope.launch(Dispatchers.Default + CoroutineExceptionHandler { _, e ->
            log.toError("Streamline foreground: failed to start")
            log.toError(e as? Exception ?: Exception(e))
            stopSelf()
        }) {
            createNotificationChannel()

            // Create an explicit intent for an Activity in your app
            val intent = Intent(this@StreamlineForegroundService, MainActivity::class.java).apply {
                // With SINGLE_TOP a tap reuses MainActivity when it is already on top instead of
                // stacking another.
                flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
            // FLAG_IMMUTABLE exists from API 23 onward.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                this@StreamlineForegroundService,
                0,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE
                or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(
                this@StreamlineForegroundService, CHANNEL_ID
            )
                .setSmallIcon(R.drawable.ic_notification_white)
                .setContentTitle("Streamline is working")
                .setContentIntent(pendingIntent)
                .build()
            // Switch to Main thread to start service
            withContext(Dispatchers.Main) {
                // The notification ID must be non-zero for startForeground.
                startForeground(ONGOING_NOTIFICATION_ID, notification)
            }
        }
    }

    /**
     * Creates the notification channel on API level 26 and above.
     *
     * While the NotificationManager is unavailable, retries after 1s
     * up to [maxRetries] times, then stops the service.
     */
    private fun createNotificationChannel() {
        // After 3 consecutive null lookups the service gives up and stops itself.
        if (retryCount >= maxRetries) {
            log.toError("Max retries reached for NotificationManager")
            stopSelf()
            return
        }
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager == null) {
            retryCount++ // only count if rescheduling
            log.toError("NotificationManager is null, retrying in 1s (attempt $retryCount/$maxRetries)")
            // Runs as its own coroutine; the caller returns at once and builds the notification
            // without waiting for the channel.
            lifecycleScope.launch(Dispatchers.Main) {
                delay(1000)
                createNotificationChannel()
            }
            return
        }
        retryCount = 0 // reset on success
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && notificationManager.getNotificationChannel(CHANNEL_ID) == null
        ) {
            // Reached only when the channel does not exist yet, so an existing channel keeps its
            // settings.
            log.toInfo("Streamline foreground: create notification channel")
            val name = "Streamline foreground"
            val descriptionText = "Notification channel used to indicate Streamline is working " +
                    "in foreground"
            // Low importance shows the notification without sound; vibration and sound are also
            // switched off explicitly below.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                vibrationPattern = longArrayOf()
                enableVibration(false)
                setSound(null, null)
            }
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }
    }
}
