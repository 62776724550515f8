package com.lanberix.streamline.data

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.delegates.QualifierFilter
import com.lanberix.streamline.co.providers.CustomFilterProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co.utils.CustomFilterHelper
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_js.wrapper.JSPlasticineRequestData
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor
import com.lanberix.streamline.domain.js.EnvironmentTarget
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import com.lanberix.streamline.domain.repository.COReport
import com.lanberix.streamline.domain.repository.COReportType
import com.lanberix.streamline.domain.repository.COReportsRepository
import com.lanberix.streamline.jobs.cosync.COFullSyncJobImpl
import com.lanberix.streamline.net.ServerSetup
import com.lanberix.streamline.testing.LocalServer
import com.lanberix.streamline.testing.Providers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner

/**
 * Global scripts and custom-object reports: fetched from the local server by the program's jobs
 * (the CO full sync job for scripts, the reports repository the report screen's logic syncs
 * through), kept in the Room database, and read back by their users (the script executor that
 * every CO screen runs, a script's utils.require_script, the report's local copy).
 */
@RunWith(RobolectricTestRunner::class)
class GlobalScriptsAndCOReportsTest {

    @After
    fun stopApplication() {
        StreamlineApplication.instance?.stop()
    }

    private inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get(T::class, null, null)

    /** Logged in as tech at a local server, the report [alias] synced through the reports repository. */
    private fun withReportSynced(alias: String, test: (server: String, reports: COReportsRepository, synced: LCE<COReport>) -> Unit) {
        LocalServer().use { local ->
            val server = Providers.loginAsTech(local)
            val reports = koin<COReportsRepository>()
            test(server, reports, runBlocking { reports.sync(server, alias) })
        }
    }

    @Test
    fun coFullSyncStoresGlobalScriptsThatTheExecutorAndRequireScriptRun() {
        LocalServer().use { local ->
            val server = Providers.loginAsTech(local)
            val scripts = DependencyInjector.getInstance(RepositoryProvider::class.java).globalScriptsRepository
            assertTrue("nothing stored before the sync", runBlocking { !scripts.isLocalExists(server) })

            ServerSetup.offMain { COFullSyncJobImpl().execute() }

            val stored = runBlocking { scripts.get(server) }!!
            assertEquals(listOf("pumpHelpers", "pumpReports", "retiredHelpers"), stored.rules.map { it.name })
            assertEquals("only active scripts not loaded on demand run by themselves",
                listOf("pumpHelpers"), runBlocking { scripts.getLocalRunnableRules(server) }.map { it.name })

            val environment = koin<JSEnvironmentBuilderCreator>().create(server, EnvironmentTarget.JS_JOBS).build()
            koin<GlobalScriptExecutor>().executeSync(environment)
            assertTrue(environment.compileScript("pumpLabel('P-0001') == 'Pump P-0001'"))
            assertTrue(environment.compileScript("typeof pumpReportTitle == 'undefined' && typeof retiredHelper == 'undefined'"))
            assertTrue("a script includes an on-demand one by name",
                environment.compileScript("utils.require_script('pumpReports'); pumpReportTitle() == 'Pump report'"))
            environment.release()

            // A second run finds the server's hash unchanged and keeps the stored scripts.
            ServerSetup.offMain { COFullSyncJobImpl().execute() }
            assertEquals(stored.hash, runBlocking { scripts.get(server) }!!.hash)
        }
    }

    @Test
    fun filterScriptsSeeTheGlobalScriptsNames() {
        LocalServer().use { local ->
            val co = Providers.coSyncedAsTech(local)
            co.syncRecords()
            ServerSetup.offMain { COFullSyncJobImpl().execute() }
            val record = co.instances.getInstance(co.server, co.asset.id, 101, RecordParts.FULL)
            // pumpLabel comes from the global script pumpHelpers; record 101 is named "Pump 1".
            val qualifier = QualifierFilter(co.server, co.asset, record, ArrayList(COFieldHelper.makeFilledFields(co.asset, record)),
                co.asset, "name = js:pumpLabel('1')")
            assertTrue("a reference qualifier", qualifier.matchesQualifier(record))
            // A view filter checked offline: without pumpLabel its script fails and the record would pass.
            assertFalse("a view filter checked offline", CustomFilterHelper.matchesFilter(co.server, co.asset, "name = js:pumpLabel('2')", record))

            // The asset view 31 given that filter, as a record script reads it through p.request.
            val filter = CustomFilter("name = js:pumpLabel('1')").apply { id = 33 }
            DependencyInjector.getInstance(CustomFilterProvider::class.java).saveResources(co.server, co.asset.id, listOf(filter))
            val views = DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
            views.saveResources(co.server, co.asset.id, listOf(views.getResource(co.server, co.asset.id, 31).apply { this.filter = filter }))
            val environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(co.server, co.asset, ArrayList(COFieldHelper.makeFilledFields(co.asset, record)), record)
            val request = JSPlasticineRequestData(co.server, co.asset.id, 31, null, null, null, null, null, environment)
            assertEquals("a view filter", "Pump 1", request.getAttributesFromFilter()["name"])
            environment.release()
        }
    }

    @Test
    fun reportIsFetchedStoredAndServedFromTheDatabaseWhenUnchanged() {
        withReportSynced("pump_summary") { server, reports, fetched ->
            assertTrue("fetched: $fetched", fetched is LCE.Success)
            val report = (fetched as LCE.Success).data
            assertEquals(COReportType.TABLE, report.type)
            assertEquals("Pump summary", report.name)
            assertTrue(report.data.contains("<td>Pumps</td>"))

            assertTrue(runBlocking { reports.isLocalExists("pump_summary") })
            val local1 = runBlocking { reports.get("pump_summary") } as LCE.Success
            assertEquals(report.hash, local1.data.hash)

            // Asked again with the stored hash: the server's copy is the same, the stored row is served.
            val again = runBlocking { reports.sync(server, "pump_summary") } as LCE.Success
            assertEquals(local1.data.date, again.data.date)
        }
    }

    @Test
    fun unknownReportIsAnErrorAndNothingIsStored() {
        withReportSynced("no_such_report") { _, reports, result ->
            assertTrue("refused: $result", result is LCE.Error)
            assertTrue((result as LCE.Error).message.contains("no_such_report"))
            assertTrue(runBlocking { !reports.isLocalExists("no_such_report") })
        }
    }
}
