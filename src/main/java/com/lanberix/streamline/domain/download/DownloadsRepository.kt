/*
 * Declares suspend storage for Download records, found by server and file name, id, status set or
 * a start point.
 */
package com.lanberix.streamline.domain.download

interface DownloadsRepository {
    suspend fun save(download: Download)
    suspend fun saveAll(downloads: List<Download>)
    suspend fun deleteByFileName(server: String, fileName: String)
    suspend fun getByFileName(server: String, fileName: String): Download?
    suspend fun getById(id: Long): Download?
    suspend fun getAllByStatuses(server: String, vararg statuses: DownloadStatus): List<Download>
    suspend fun getAllSince(server: String, startFrom: Long): List<Download>
    suspend fun makeWaiting(ids: List<Long>)
}
