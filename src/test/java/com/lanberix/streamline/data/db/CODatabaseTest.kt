/*
 * Exercises the app's Room database under Robolectric, through the same repositories the program
 * uses. Before each test, the background pre-execute step prepares the legacy providers and the
 * connect use case opens the main database for one server key. Each test then writes rows through
 * a repository and reads them back with runBlocking on Dispatchers.IO. The translations and
 * related-attribute repositories come from DependencyInjector's RepositoryProvider, while
 * DownloadsRepository is taken from Koin directly. Every row is written under the same server key,
 * so a lookup under a different key shows that rows of separate servers stay apart.
 */
package com.lanberix.streamline.data.db

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.common.injector.UseCaseProvider
import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.domain.download.Download
import com.lanberix.streamline.domain.download.DownloadStatus
import com.lanberix.streamline.domain.download.DownloadsRepository
import com.lanberix.streamline.domain.entity.ModelTranslation
import com.lanberix.streamline.domain.entity.ModelTranslationsHolder
import com.lanberix.streamline.domain.entity.ModelTranslationsPack
import com.lanberix.streamline.domain.usecase.BackgroundTaskPreExecuteUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The Room database (CODatabase through the SafeRoom factory), opened as DBManagerImpl opens it
 * (ConnectToDatabaseUseCase), storing and reading rows through the repositories the program uses.
 */
@RunWith(RobolectricTestRunner::class)
class CODatabaseTest {

    /**
     * This string both opens the database and scopes every row written; the tests query "other:1"
     * to show that another key sees none of these rows.
     */
    private val server = "127.0.0.1:8080"

    /**
     * preExecute must come before the connect call, because the connection reads providers that
     * preExecute sets up.
     */
    @Before
    fun connect() {
        // The legacy providers the connection reads (prefs, servers) come from the app's entry.
        KoinContextHandler.get().get<BackgroundTaskPreExecuteUseCase>(BackgroundTaskPreExecuteUseCase::class, null, null).preExecute()
        // Opens the main database for this server key; every repository call in the tests goes
        // through this connection.
        DependencyInjector.getInstance(UseCaseProvider::class.java).connectToDatabaseUseCase.onConnectToMainDatabase(server)
    }

    /**
     * Runs after each test, whether it passed or failed; instance may be null, in which case
     * nothing is stopped.
     */
    @After
    fun stopKoin() {
        StreamlineApplication.instance?.stop()
    }

    // The program reads and writes these off the main thread (Room refuses it): runBlocking(IO).
    private val repositories get() = DependencyInjector.getInstance(RepositoryProvider::class.java)

    @Test
    fun translationsAreStoredAndReadByServerModelAndName() = runBlocking(Dispatchers.IO) {
        // Translation rows are addressed by server, model id and translation name; here the pack's
        // "title" entry is saved under model 7.
        val translations = repositories.translationsRepository
        val pack = ModelTranslationsPack("h1", listOf(ModelTranslation("title", hashMapOf("en" to "Title", "ru" to "Заголовок"))))
        translations.saveBatch(server, listOf(ModelTranslationsHolder(7, pack)))

        assertTrue(translations.exists(server, 7, "title"))
        assertEquals(hashMapOf("en" to "Title", "ru" to "Заголовок"), translations.get(server, 7, "title")!!.value)
        // The same model and name under a different server key are not found.
        assertFalse("another server's rows stay apart", translations.exists("other:1", 7, "title"))
        // An unknown model id gives null rather than throwing.
        assertNull(translations.get(server, 8, "title"))
    }

    @Test
    fun relatedAttrsKeepReliabilityUntilMadeUnreliable() = runBlocking(Dispatchers.IO) {
        val attrs = repositories.relatedAttrsRepository
        // Two rows under model 1 whose last key differs (2 and 3); makeUnreliable(server, 2) below
        // clears only the row with 2, as the next assertions check.
        attrs.createOrUpdate(server, 1, 10, 100L, 2, true)
        attrs.createOrUpdate(server, 1, 11, 101L, 3, true)
        assertTrue(attrs.isReliable(server, 1, 10, 100L, 2))

        attrs.makeUnreliable(server, 2)
        assertFalse(attrs.isReliable(server, 1, 10, 100L, 2))
        assertTrue("other related models keep theirs", attrs.isReliable(server, 1, 11, 101L, 3))
        // A row that was never created reports false rather than failing.
        assertFalse("an unknown row is not reliable", attrs.isReliable(server, 9, 9, 9L, 9))
    }

    @Test
    fun downloadsAreStoredReadByStatusAndMadeWaiting() = runBlocking(Dispatchers.IO) {
        val downloads: DownloadsRepository = KoinContextHandler.get().get(DownloadsRepository::class, null, null)
        // assertEquals below compares the whole Download, so the Failed status and its message
        // must come back from storage unchanged.
        val failed = download(1L, "a.pdf", DownloadStatus.Failed("disk full"))
        downloads.saveAll(listOf(failed, download(2L, "b.pdf", DownloadStatus.Completed)))

        assertEquals(failed, downloads.getById(1L))
        // Lookup by file name takes the full URL that download() builds, not the short name.
        assertEquals(failed, downloads.getByFileName(server, "http://h/a.pdf"))
        // Only id 2 is Completed, so filtering by that status yields [2].
        assertEquals(listOf(2L), downloads.getAllByStatuses(server, DownloadStatus.Completed).map { it.id })

        // Here the Failed row is reset to WaitingForEnqueue by id.
        downloads.makeWaiting(listOf(1L))
        assertEquals(DownloadStatus.WaitingForEnqueue, downloads.getById(1L)!!.status)
        // Deleting by server and URL removes the row with id 2, so getById(2) afterwards returns
        // null.
        downloads.deleteByFileName(server, "http://h/b.pdf")
        assertNull(downloads.getById(2L))
    }

    private fun download(id: Long, name: String, status: DownloadStatus) = Download(
        id, server, "http://h/$name", name, "", File("/tmp/$name"), true, false, status, 1000L + id, 0
    )
}
