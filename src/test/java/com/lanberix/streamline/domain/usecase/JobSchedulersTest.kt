package com.lanberix.streamline.domain.usecase

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.JobsProvider
import com.lanberix.common.injector.UseCaseProvider
import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.data.job.JobsStorage
import com.lanberix.streamline.data.manager.job.task.LogRequestJobProvider
import com.lanberix.streamline.data.manager.job.task.SafetyModeJobProvider
import com.lanberix.streamline.data.manager.job.task.TicketsSyncJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

/**
 * Background jobs as the program starts them: a *JobScheduler (through JobsProvider) hands its job
 * to JobManagerDefault, which records it in the Room jobs table and enqueues WorkManager work that
 * JobWorker runs; the *JobCleaner cancels it. Only the job's provider (the adapter into the legacy
 * core) is replaced by a counter, so the test sees the worker reach it.
 */
@RunWith(RobolectricTestRunner::class)
class JobSchedulersTest {

    private val safetyRuns = AtomicInteger()
    private val logRequestRuns = AtomicInteger()
    private val jobs get() = DependencyInjector.getInstance(JobsProvider::class.java)
    private val storage: JobsStorage get() = KoinContextHandler.get().get(JobsStorage::class, null, null)
    private val workManager get() = WorkManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        // On a device the application's processName is its package name; Robolectric (API 28+) leaves
        // it null while Application.getProcessName() is the package, and WorkManager's GreedyScheduler
        // then takes this for a secondary process and runs no work ("Ignoring schedule request").
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.processName = app.packageName
        // The manifest's androidx-startup provider initializes WorkManager on a device; Robolectric
        // creates no content providers by itself.
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer::class.java)
        KoinContextHandler.get().get<BackgroundTaskPreExecuteUseCase>(BackgroundTaskPreExecuteUseCase::class, null, null).preExecute()
        DependencyInjector.getInstance(UseCaseProvider::class.java).connectToDatabaseUseCase.onConnectToMainDatabase("127.0.0.1:8080")
        loadKoinModules(module(override = true) {
            single<SafetyModeJobProvider> { object : SafetyModeJobProvider { override fun execute() { safetyRuns.incrementAndGet() } } }
            single<LogRequestJobProvider> { object : LogRequestJobProvider { override fun execute() { logRequestRuns.incrementAndGet() } } }
        })
    }

    @After
    fun stopKoin() {
        StreamlineApplication.instance?.stop()
    }

    @Test
    fun safetyModeSchedulerRunsItsJobThroughJobWorkerAndTheCleanerCancelsIt() = background {
        jobs.safetyModeJobScheduler.execute()
        assertTrue("the job is recorded", storage.contains(10, 10))
        waitFor("the worker runs the safety job") { safetyRuns.get() > 0 }

        val requestId = storage.get(10, 10).requestId
        jobs.safetyModeJobCleaner.cancel()
        waitFor("the cleaner removes the record") { !storage.contains(10, 10) }
        waitFor("and cancels the work") { workManager.getWorkInfoById(requestId).get().state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun logRequestSchedulerRunsItsJobOnceAndARepeatKeepsTheSameWork() = background {
        jobs.logRequestJobScheduler.execute()
        waitFor("the worker runs the log request job") { logRequestRuns.get() > 0 }
        val first = storage.get(7, 7).requestId

        jobs.logRequestJobScheduler.execute()
        assertEquals("a job with the same hash already scheduled is not enqueued again", first, storage.get(7, 7).requestId)

        jobs.logRequestJobCleaner.cancel()
        waitFor("the cleaner cancels the log request work") { workManager.getWorkInfoById(first).get().state == WorkInfo.State.CANCELLED }
        assertFalse(storage.contains(7, 7))
    }

    @Test
    fun ticketsSyncWaitsOneIntervalBeforeItsFirstRun() = background {
        jobs.ticketsSyncJobScheduler.execute()
        val requestId = storage.get(TicketsSyncJob.JOB_ID, TicketsSyncJob.JOB_ID).requestId
        val info = workManager.getWorkInfoById(requestId).get()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)

        KoinContextHandler.get().get<TicketsSyncTaskRunner>(TicketsSyncTaskRunner::class, null, null).cancel()
        assertFalse(storage.contains(TicketsSyncJob.JOB_ID, TicketsSyncJob.JOB_ID))
        waitFor("the runner cancels the tickets work") { workManager.getWorkInfoById(requestId).get().state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun autoSaveSchedulerRecordsItsJobWhenTheSettingIsOn() = background {
        // The first start stores the defaults; settingSchedulerAutoSave is on (settings.xml).
        DependencyInjector.getInstance(ConfigProviderImpl::class.java).setUpDefaultSettings()
        jobs.autoSaveJobScheduler.execute()
        assertTrue("the auto-save job is recorded", storage.contains(11, 11))
        jobs.autoSaveJobCleaner.cancel()
    }

    /** The program schedules and cancels from background threads (Room refuses the main one). */
    private fun background(test: () -> Unit) {
        var failure: Throwable? = null
        val thread = Thread { try { test() } catch (t: Throwable) { failure = t } }
        thread.start()
        while (thread.isAlive) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            thread.join(10)
        }
        failure?.let { throw it }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}
