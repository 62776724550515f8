/*
 * Declares Room queries over the downloads table, and Room generates the code behind them. Every
 * read returns rows newest first by createdAt. Writes either replace whole rows keyed by requestId
 * or change status codes in bulk.
 */
package com.lanberix.streamline.data.download

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DownloadsDao {

    @Query("""
        select * from downloads where server = :server order by createdAt desc
    """)
    suspend fun queryForAll(server: String): List<DownloadEntity>

    @Query("""
        select * from downloads order by createdAt desc
    """)
    suspend fun queryForAll(): List<DownloadEntity>

    @Query("""
        select * from downloads where server = :server and status in (:statuses) order by createdAt desc
    """)
    /**
     * Only rows whose stored Int status is among the given codes match.
     */
    suspend fun queryForAll(server: String,
                            statuses: List<Int>): List<DownloadEntity>

    @Query("""
        select * from downloads where server = :server and createdAt > :startFrom order by createdAt desc
    """)
    /**
     * startFrom is exclusive, so a row created exactly at startFrom is left out.
     */
    suspend fun queryForAllSince(server: String,
                                 startFrom: Long): List<DownloadEntity>

    @Query("""
        select * from downloads where server = :server and url = :url order by createdAt desc limit 1
    """)
    /**
     * When several rows share the server and url, only the newest is returned; it is null when
     * none match.
     */
    suspend fun findByURL(server: String, url: String): DownloadEntity?


    @Query("""
        select * from downloads where requestId = :requestId order by createdAt desc limit 1
    """)
    suspend fun findByRequestId(requestId: Long): DownloadEntity?

    @Query("""
        update downloads set status = :status where requestId in (:ids)
    """)
    /**
     * Unlike the other methods, this one is not suspending, so it blocks the calling thread.
     */
    fun updateStatusFor(ids: List<Long>,
                       status: Int)

    @Query("""
        delete from downloads where server = :server and url = :url
    """)
    suspend fun deleteByURL(server: String, url: String)

    /**
     * With REPLACE, an entity whose requestId already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: DownloadEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<DownloadEntity>)

    @Query("delete from downloads")
    suspend fun clearAll()

}
