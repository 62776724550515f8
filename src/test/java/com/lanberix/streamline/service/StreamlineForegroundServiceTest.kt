/*
 * Tests that starting the application queues a start of StreamlineForegroundService. The service
 * is then built from that intent: it answers START_STICKY, creates the
 * streamline_foreground_channel channel and goes foreground with notification 1337.
 */
package com.lanberix.streamline.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Looper
import com.lanberix.streamline.StreamlineApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The foreground service as the application starts it (1 s after onCreate): it makes its channel
 * and goes foreground with its ongoing notification, sticky.
 */
@RunWith(RobolectricTestRunner::class)
class StreamlineForegroundServiceTest {

    @After
    fun stopKoin() {
        StreamlineApplication.instance?.stop()
    }

    @Test
    fun theApplicationStartsTheServiceWhichGoesForegroundWithItsNotification() {
        val app = RuntimeEnvironment.getApplication()
        // The start is posted with a 1 s delay, so the paused looper's clock is moved forward 1 s
        // before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val started = shadowOf(app).nextStartedService
        assertNotNull("the application starts the service", started)
        assertEquals(StreamlineForegroundService::class.java.name, started.component!!.className)

        // Built from the recorded intent, so the service sees what the application sent.
        val controller = Robolectric.buildService(StreamlineForegroundService::class.java, started).create()
        // Called directly with no flags and start id 1, as a first start delivers it.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(started, 0, 1))
        val service = shadowOf(controller.get())
        val deadline = System.currentTimeMillis() + 5_000
        // Going foreground may happen in a step posted to the main looper, so this idles it for up
        // to 5 s until the shadow records id 1337.
        while (service.lastForegroundNotificationId != 1337 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(1337, service.lastForegroundNotificationId)
        assertEquals("streamline_foreground_channel", service.lastForegroundNotification.channelId)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(notifications.getNotificationChannel("streamline_foreground_channel") != null)
        controller.destroy()
    }
}
