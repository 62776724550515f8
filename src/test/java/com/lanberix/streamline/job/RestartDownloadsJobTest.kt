/*
 * Drives a download restart from start to finish. The test logs in against a local server and
 * checks that the login recorded job 19 and enqueued its WorkManager work. It then enqueues two
 * downloads from a separate loopback file host that first answers 503. After both fail once and
 * wait, the user stops one of them. The host then switches to serving content, and the job's
 * period start is moved back so WorkManager runs the job. The assertions require the waiting
 * download to finish with the served bytes, while the stopped one keeps its status and its single
 * attempt.
 */
package com.lanberix.streamline.job

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.UseCaseProvider
import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.data.job.JobsStorage
import com.lanberix.streamline.domain.download.DownloadRequest
import com.lanberix.streamline.domain.download.DownloadStatus
import com.lanberix.streamline.domain.download.DownloadsRepository
import com.lanberix.streamline.net.ServerSetup
import com.lanberix.streamline.testing.LocalServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * The login schedules RestartDownloadsJob every 15 minutes; when WorkManager runs it
 * through JobWorker, the downloads left waiting (here: the file host answered an error) start again
 * and finish, while a download the user stopped stays stopped.
 */
@RunWith(RobolectricTestRunner::class)
class RestartDownloadsJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val content = "service manual, rev 3".toByteArray()
    /**
     * Volatile because the server's handler thread reads this flag while the test thread sets it.
     */
    @Volatile private var filesUp = false
    /**
     * Port 0 lets the system pick a free loopback port, which the test reads back from
     * files.address.port to build the download URLs.
     */
    private val files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = if (filesUp) content else ByteArray(0)
            // While filesUp is false the host answers 503 with an empty body. A length of -1 tells
            // HttpServer that no body follows, whereas 0 would mean a chunked body.
            ex.sendResponseHeaders(if (filesUp) 200 else 503, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() {
        // stop(0) closes the file host at once, without waiting for open exchanges to finish.
        files.stop(0)
        StreamlineApplication.instance?.stop()
    }

    /**
     * Resolves an unqualified definition from the current Koin context by its reified type.
     */
    private inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get(T::class, null, null)

    @Test
    fun scheduledJobRestartsWaitingDownloadsButNotStoppedOnes() {
        // As on a device: the app runs in its own main process (else WorkManager runs no work here).
        app.applicationInfo.processName = app.packageName
        LocalServer().use { local ->
            ServerSetup.pointAt(local)
            ServerSetup.login("tech", "tech-pass")
            val host = DependencyInjector.getInstance(MultiServerProviderImpl::class.java).defaultHost
            val downloader = DependencyInjector.getInstance(UseCaseProvider::class.java).downloader
            val downloads = koin<DownloadsRepository>()

            // The jobs table and WorkManager's database refuse the main thread.
            val storage = koin<JobsStorage>()
            // A var so the offMain lambda can assign it and the later reschedule block can read
            // it.
            var requestId: java.util.UUID? = null
            ServerSetup.offMain {
                assertTrue("the login scheduled the restart job", storage.contains(19, 19))
                requestId = storage.get(19, 19).requestId
                val work = WorkManager.getInstance(app).getWorkInfoById(requestId!!).get()
                assertEquals(WorkInfo.State.ENQUEUED, work.state)
                // The job's work carries its id as a text tag.
                assertTrue(work.tags.contains("19"))
            }

            val manual = "http://127.0.0.1:${files.address.port}/files/manual.pdf"
            val spare = "http://127.0.0.1:${files.address.port}/files/spare.pdf"
            downloader.enqueue(DownloadRequest(host, manual, destination = File(app.filesDir, "manual.pdf")))
            downloader.enqueue(DownloadRequest(host, spare, destination = File(app.filesDir, "spare.pdf")))
            waitFor("both attempts failed and wait") {
                // Each download must show exactly one attempt and WaitingForEnqueue, meaning the
                // 503 left it waiting rather than failed for good.
                listOf(manual, spare).all { val d = get(downloads, host, it); d?.attempts == 1 && d.status == DownloadStatus.WaitingForEnqueue }
            }
            // The !! holds because the waitFor above has already seen this row.
            downloader.stop(get(downloads, host, spare)!!.id)
            waitFor("the user stopped the spare") { get(downloads, host, spare)!!.status == DownloadStatus.Stopped }

            // The file host is back and the job's 15 minutes have passed.
            filesUp = true
            // A period start 16 minutes back means one 15-minute interval has already passed (now
            // minus 960000 ms), so rescheduleEligibleWork treats the periodic work as due now.
            ServerSetup.offMain {
                val workManager = WorkManagerImpl.getInstance(app)
                workManager.workDatabase.workSpecDao()
                    .setPeriodStartTime(requestId.toString(), System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(16))
                workManager.rescheduleEligibleWork()
            }

            waitFor("the job restarted the waiting download") { get(downloads, host, manual)!!.status == DownloadStatus.Completed }
            assertEquals("service manual, rev 3", File(app.filesDir, "manual.pdf").readText())
            assertEquals(DownloadStatus.Stopped, get(downloads, host, spare)!!.status)
            // Still 1, so the job did not retry the download the user stopped.
            assertEquals(1, get(downloads, host, spare)!!.attempts)
        }
    }

    /**
     * Wraps the suspending repository lookup so that the waitFor conditions can call it from plain
     * code.
     */
    private fun get(downloads: DownloadsRepository, host: String, url: String) = runBlocking { downloads.getByFileName(host, url) }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Gives up after 15 seconds, polling every 50 ms.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            // Idles the main looper on each pass, so that work posted to the main thread runs
            // between checks instead of stalling the condition.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
