/*
 * Checks the Koin graph the application starts. One test builds every definition registered in the
 * root scope. The other resolves a hand-kept list of types that the program requests at its
 * injection sites. Setup initializes WorkManager through androidx-startup and runs the background
 * pre-execute step before any resolution, so definitions that reach those providers find them
 * prepared. Both tests collect one message per failing type through failure() instead of stopping
 * at the first error. They then assert that the list is empty, so a single run reports every
 * broken definition along with its innermost cause. The application is stopped after each test.
 */
package com.lanberix.streamline.di

import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.domain.usecase.BackgroundTaskPreExecuteUseCase
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.scope.Scope
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.reflect.KClass

/**
 * KoinInjector.modules(), as StreamlineApplication.onCreate starts them: every definition builds,
 * and every type the program resolves by get()/inject()/by viewModel has a definition that builds.
 */
@RunWith(RobolectricTestRunner::class)
class KoinInjectorTest {

    /**
     * This is a getter, not a stored value, so each access reads whatever Koin context is current
     * at that moment rather than one captured when the test object was built; _scopeRegistry is
     * Koin's internal registry of scopes.
     */
    private val root: Scope get() = KoinContextHandler.get()._scopeRegistry.rootScope

    /**
     * Both steps run before any test resolves anything. preExecute is taken from the same root
     * scope the tests then query, so its preparation is in place before the first definition is
     * built.
     */
    @Before
    fun startAsTheDeviceDoes() {
        // The manifest's androidx-startup provider initializes WorkManager on a device; Robolectric
        // creates no content providers by itself.
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer::class.java)
        // The background entry (JobWorker, push) prepares the legacy providers the bridges reach.
        root.get<BackgroundTaskPreExecuteUseCase>(BackgroundTaskPreExecuteUseCase::class, null, null).preExecute()
    }

    /**
     * Runs after every test, even a failing one; instance may be null, in which case the safe call
     * does nothing.
     */
    @After
    fun stopKoin() {
        StreamlineApplication.instance?.stop()
    }

    /**
     * Resolves each definition by its own primary type and qualifier, so every qualified
     * definition of a shared type is built separately rather than only the unqualified one.
     */
    @Test
    fun everyRegisteredDefinitionBuilds() {
        // _scopeDefinition is Koin's internal record of what the loaded modules registered in the
        // root scope; reading it walks the real registrations rather than a list kept by hand.
        val definitions = root._scopeDefinition.definitions
        // Guards against a pass with nothing checked: with no modules loaded, the list would be
        // empty and the final assertion would succeed. The threshold is only a lower bound; for
        // example, 150 definitions pass it and 40 fail it.
        assertTrue("the modules register definitions", definitions.size > 100)
        // mapNotNull keeps only the failure messages; a definition that builds to a non-null
        // instance yields null and drops out.
        val failures = definitions.mapNotNull { definition ->
            failure(definition.primaryType) { root.get<Any>(definition.primaryType, definition.qualifier, null) }
        }
        // The joined failures serve as the assertion message, one line per failing type, so a red
        // run lists every broken definition at once.
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }

    /**
     * Covers types the program asks for with no qualifier. A type whose definition is absent from
     * the modules fails here, even though the first test, which only walks registered definitions,
     * cannot see that it is missing.
     */
    @Test
    fun everyTypeTheProgramAsksForResolves() {
        // Qualifier and parameters are null, matching a plain get(), inject() or by viewModel() at
        // the call site.
        val failures = ASKED_FOR.mapNotNull { type -> failure(type) { root.get<Any>(type, null, null) } }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }

    /**
     * Returns null when resolve gives a non-null value. It returns a message when resolve returns
     * null, and a message naming the innermost cause when it throws. Throwable is caught rather
     * than Exception, so errors such as a class that fails to load during construction are
     * reported as failures instead of ending the test.
     */
    private fun failure(type: KClass<*>, resolve: () -> Any?): String? = try {
        // A null result counts as a failure too, since no injection site can use it.
        if (resolve() == null) "${type.qualifiedName}: null" else null
    } catch (e: Throwable) {
        // Walks down the cause chain to the innermost exception, because Koin wraps a failure
        // inside a definition in its own instance-creation exceptions; for example, A caused by B
        // caused by C ends at C.
        var cause: Throwable = e
        // The !== test stops on an exception that names itself as its cause, so the loop cannot
        // spin forever.
        while (cause.cause != null && cause.cause !== cause) cause = cause.cause!!
        "${type.qualifiedName}: $e / root cause $cause"
    }

    /**
     * ASKED_FOR is kept by hand, so a new injection site outside di/ is only checked once its type
     * is added to this list. It spans database migrations, job providers, schedulers and cleaners,
     * repositories, navigation helpers and view models.
     */
    companion object {
        /** Read off the injection sites outside di/ (inject(), get(), by viewModel(), scope.get). */
        private val ASKED_FOR: List<KClass<*>> = listOf(
            com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItem::class,
            com.lanberix.streamline.co.ui.uscheduler.USchedulerViewModel::class,
            com.lanberix.streamline.co_js.wrapper.JSUiParentObjectCreator::class,
            com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm.GridViewDialogViewModel::class,
            com.lanberix.streamline.data.db.Migration4to5::class,
            com.lanberix.streamline.data.db.Migration6to7::class,
            com.lanberix.streamline.data.db.Migration7to8::class,
            com.lanberix.streamline.data.db.Migration8to9::class,
            com.lanberix.streamline.data.db.Migration9to10::class,
            com.lanberix.streamline.data.db.Migration10to11::class,
            com.lanberix.streamline.data.db.Migration12to13::class,
            com.lanberix.streamline.data.db.Migration13to14::class,
            com.lanberix.streamline.data.db.Migration15to16::class,
            com.lanberix.streamline.data.db.Migration16to17::class,
            com.lanberix.streamline.data.db.Migration17to18::class,
            com.lanberix.streamline.data.db.Migration18to19::class,
            com.lanberix.streamline.data.db.Migration19to20::class,
            com.lanberix.streamline.data.db.Migration20to21::class,
            com.lanberix.streamline.data.job.CustomInstanceSyncJob::class,
            com.lanberix.streamline.data.job.JobManager::class,
            com.lanberix.streamline.data.manager.job.task.AutoSaveJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.COFullSyncJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.CONotificationsJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.CheckNewVersionJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.JournalSyncJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.LogRequestJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.LogRequestQueueJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.LoginJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.NearSiteNotificationJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.ResourceSyncJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.RestartMediaJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.SafetyModeJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.SendPositionsJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.SettingsSyncFailedJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.SyncJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.TicketsAcknowledgeJobProvider::class,
            com.lanberix.streamline.data.manager.job.task.TicketsSyncJobProvider::class,
            com.lanberix.streamline.data.net.retrofit.RestApiProvider::class,
            com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactory::class,
            com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.TrustManagerCreator::class,
            com.lanberix.streamline.data.utils.ExecutorsProvider::class,
            com.lanberix.streamline.domain.Logger::class,
            com.lanberix.streamline.domain.co_report.ViewContentSwitcher::class,
            com.lanberix.streamline.domain.download.Downloader::class,
            com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor::class,
            com.lanberix.streamline.domain.global_scripts.GlobalScriptsSynchronizer::class,
            com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator::class,
            com.lanberix.streamline.domain.manager.LocationUpdatesManager::class,
            com.lanberix.streamline.domain.providers.MultiServerProvider::class,
            com.lanberix.streamline.domain.providers.PhoneStateProvider::class,
            com.lanberix.streamline.domain.repository.GlobalScriptsRepository::class,
            com.lanberix.streamline.domain.repository.MapViewCacheRepository::class,
            com.lanberix.streamline.domain.repository.ModelResourcesRepository::class,
            com.lanberix.streamline.domain.repository.RecordsRepository::class,
            com.lanberix.streamline.domain.repository.RelatedAttrsRepository::class,
            com.lanberix.streamline.domain.repository.TranslationsRepository::class,
            com.lanberix.streamline.domain.repository.position.PositionsRepository::class,
            com.lanberix.streamline.domain.uscheduler.USchedulerLogic::class,
            com.lanberix.streamline.domain.usecase.AutoSaveJobCleaner::class,
            com.lanberix.streamline.domain.usecase.AutoSaveJobScheduler::class,
            com.lanberix.streamline.domain.usecase.BackgroundTaskPreExecuteUseCase::class,
            com.lanberix.streamline.domain.usecase.COFullSyncJobCleaner::class,
            com.lanberix.streamline.domain.usecase.COFullSyncJobScheduler::class,
            com.lanberix.streamline.domain.usecase.CONotificationsJobCleaner::class,
            com.lanberix.streamline.domain.usecase.CONotificationsJobScheduler::class,
            com.lanberix.streamline.domain.usecase.CheckNewVersionJobCleaner::class,
            com.lanberix.streamline.domain.usecase.CheckNewVersionJobScheduler::class,
            com.lanberix.streamline.domain.usecase.ConnectToDatabaseUseCase::class,
            com.lanberix.streamline.domain.usecase.FirstEverStartUseCase::class,
            com.lanberix.streamline.domain.usecase.JournalSyncJobCleaner::class,
            com.lanberix.streamline.domain.usecase.JournalSyncJobScheduler::class,
            com.lanberix.streamline.domain.usecase.JsJobsScheduler::class,
            com.lanberix.streamline.domain.usecase.LogRequestJobCleaner::class,
            com.lanberix.streamline.domain.usecase.LogRequestJobScheduler::class,
            com.lanberix.streamline.domain.usecase.LogRequestQueueJobCleaner::class,
            com.lanberix.streamline.domain.usecase.LogRequestQueueJobScheduler::class,
            com.lanberix.streamline.domain.usecase.LoginJobCleaner::class,
            com.lanberix.streamline.domain.usecase.LoginJobScheduler::class,
            com.lanberix.streamline.domain.usecase.ModelSyncJobScheduler::class,
            com.lanberix.streamline.domain.usecase.NearSiteNotificationJobCleaner::class,
            com.lanberix.streamline.domain.usecase.NearSiteNotificationJobScheduler::class,
            com.lanberix.streamline.domain.usecase.ResourceSyncJobCleaner::class,
            com.lanberix.streamline.domain.usecase.ResourceSyncJobScheduler::class,
            com.lanberix.streamline.domain.usecase.RestartMediaJobCleaner::class,
            com.lanberix.streamline.domain.usecase.RestartMediaJobScheduler::class,
            com.lanberix.streamline.domain.usecase.SafetyModeJobCleaner::class,
            com.lanberix.streamline.domain.usecase.SafetyModeJobScheduler::class,
            com.lanberix.streamline.domain.usecase.SendPositionsJobCleaner::class,
            com.lanberix.streamline.domain.usecase.SendPositionsJobScheduler::class,
            com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobCleaner::class,
            com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobScheduler::class,
            com.lanberix.streamline.domain.usecase.SyncJobCleaner::class,
            com.lanberix.streamline.domain.usecase.SyncJobScheduler::class,
            com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobCleaner::class,
            com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobScheduler::class,
            com.lanberix.streamline.domain.usecase.TicketsSyncJobCleaner::class,
            com.lanberix.streamline.domain.usecase.TicketsSyncJobScheduler::class,
            com.lanberix.streamline.navigation.BundleStorage::class,
            com.lanberix.streamline.navigation.HandleUrlStrategy::class,
            com.lanberix.streamline.navigation.NavigationHelper::class,
            com.lanberix.streamline.ui.dialog.global_reference.vm.GlobalReferenceDialogViewModel::class,
            com.lanberix.streamline.ui.dialog.journal.vm.JournalDialogViewModel::class,
            com.lanberix.streamline.ui.dialog.rtl.vm.RTLDialogViewModel::class,
            com.lanberix.streamline.ui.fragments.calendar.vm.CalendarViewModel::class,
            com.lanberix.streamline.ui.fragments.co_report.COReportViewModel::class,
            com.lanberix.streamline.ui.fragments.debug.DebugModeViewModel::class,
            com.lanberix.streamline.ui.fragments.embedded_page.vm.EmbeddedPageViewModel::class,
            com.lanberix.streamline.ui.fragments.login.vm.LoginViewModel::class,
            com.lanberix.streamline.ui.fragments.notification.vm.NotificationsViewModel::class,
            com.lanberix.streamline.ui.fragments.signature.vm.SignatureViewModel::class,
            com.lanberix.streamline.usecase.LocationChangedAndroidCase::class,
            com.lanberix.streamline.webview.WebViewSessionCloser::class,
        )
    }
}
