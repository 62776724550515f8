/*
 * Room queries over CO_REPORT that list, insert, update, look up and count rows by alias, delete
 * rows, and read the newest hash.
 */
package com.lanberix.streamline.data.co_report.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface COReportsDao {

    @Query("SELECT * FROM CO_REPORT")
    suspend fun getAll(): List<COReportEntity>

    /**
     * Replace only triggers on an _id clash; an entity with id 0 is added as a new row, so one
     * alias can end up in several rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(entity: COReportEntity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(entity: COReportEntity)

    @Query("SELECT CO_REPORT._id from CO_REPORT where CO_REPORT.alias = :alias")
    suspend fun getIdByAlias(alias: String): Int?

    @Query("SELECT * from CO_REPORT where CO_REPORT.alias = :alias")
    suspend fun getByAlias(alias: String): COReportEntity?

    @Query("SELECT count(CO_REPORT.alias) from CO_REPORT where CO_REPORT.alias = :alias")
    suspend fun countByAlias(alias: String): Int

    @Delete
    suspend fun delete(entity: COReportEntity)

    @Query("DELETE FROM CO_REPORT")
    suspend fun clear()

    /**
     * The newest row by date decides the result; null comes back when the table is empty.
     */
    @Query("SELECT CO_REPORT.hash from CO_REPORT ORDER BY CO_REPORT.date DESC LIMIT 1")
    suspend fun getLastHash(): String?

}
