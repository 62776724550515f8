package com.lanberix.streamline.data.download

import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.download.Download
import com.lanberix.streamline.domain.download.DownloadStatus
import com.lanberix.streamline.domain.download.DownloadsRepository
import com.lanberix.streamline.domain.download.toInt

class DownloadsRepositoryDefault(
    private val log: Logger,
    private val databaseProvider: DatabaseProvider
) : DownloadsRepository {
    override suspend fun save(download: Download) {
        log.toTrace("Downloads repository: save $download")

        // A missing database or DAO makes save silently do nothing, so the caller gets no error
        // and no sign that nothing was stored.
        val database = databaseProvider.getDatabase() ?: return
        val downloadsDao: DownloadsDao = database.downloadsDao() ?: return
        val entity = DownloadEntityMapper.from(download)
        downloadsDao.insert(entity)
    }

    override suspend fun saveAll(downloads: List<Download>) {
        log.toTrace("Downloads repository: save all $downloads")

        val database = databaseProvider.getDatabase() ?: return
        val downloadsDao: DownloadsDao = database.downloadsDao() ?: return
        val entities = DownloadEntityMapper.fromList(downloads)
        downloadsDao.insertAll(entities)
    }

    override suspend fun makeWaiting(ids: List<Long>) {
        log.toTrace("Downloads repository: make waiting $ids")

        val database = databaseProvider.getDatabase() ?: return
        val downloadsDao: DownloadsDao = database.downloadsDao() ?: return
        // Each id in the list is set to the WaitingForEnqueue status in one DAO call, with the
        // status passed as its Int code.
        downloadsDao.updateStatusFor(
            ids,
            DownloadStatus.WaitingForEnqueue.toInt()
        )
    }

    override suspend fun getById(id: Long): Download? {
        val database = databaseProvider.getDatabase() ?: return null
        val downloadsDao: DownloadsDao = database.downloadsDao() ?: return null
        // The id is matched through the DAO's request-id lookup, and no matching row yields null.
        val entity = downloadsDao.findByRequestId(id) ?: return null
        return entity.toDomain()
    }

    override suspend fun getByFileName(server: String, fileName: String): Download? {
        val database = databaseProvider.getDatabase() ?: return null
        val downloadsDao: DownloadsDao = database.downloadsDao() ?: return null
        // The row is found by server plus file name through the DAO's URL query.
        val entity = downloadsDao.findByURL(server, fileName) ?: return null
        return entity.toDomain()
    }

    override suspend fun deleteByFileName(server: String, fileName: String) {
        log.toTrace("Downloads repository: delete by file name $server $fileName")

        val database = databaseProvider.getDatabase() ?: return
        val downloadsDao: DownloadsDao = database.downloadsDao() ?: return
        downloadsDao.deleteByURL(server, fileName)
    }

    override suspend fun getAllByStatuses(server: String, vararg statuses: DownloadStatus): List<Download> {
        val database = databaseProvider.getDatabase() ?: return emptyList()
        val downloadsDao: DownloadsDao = database.downloadsDao() ?: return emptyList()
        // Each vararg status becomes its Int code, so two statuses give a two-element list, and a
        // null DAO result becomes an empty list.
        val entities = downloadsDao.queryForAll(server, statuses.map { it.toInt() }) ?: return emptyList()
        return entities.map { it.toDomain() }
    }

    override suspend fun getAllSince(server: String, startFrom: Long): List<Download> {
        val database = databaseProvider.getDatabase() ?: return emptyList()
        val downloadsDao: DownloadsDao = database.downloadsDao() ?: return emptyList()
        // startFrom goes to the DAO unchanged, and a null result becomes an empty list.
        val entities = downloadsDao.queryForAllSince(server, startFrom) ?: return emptyList()
        return entities.map { it.toDomain() }
    }
}
