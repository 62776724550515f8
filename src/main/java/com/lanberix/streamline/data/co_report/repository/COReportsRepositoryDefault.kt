/*
 * Keeps a local database copy of CO reports, keyed by alias, and refreshes it from the server.
 * init must run first to obtain the DAO. Until then, isLocalExists returns false, get returns
 * Empty and sync returns an error. sync sends the stored hash to the API. handleCOReportsResponse
 * then maps the API result, and handleSuccessResponse either serves the local copy, validates and
 * saves the new report, or returns Empty. Saving keeps one row per alias by reusing the existing
 * id.
 */
package com.lanberix.streamline.data.co_report.repository

import androidx.annotation.VisibleForTesting
import com.lanberix.streamline.data.co_report.api.COReportResponse
import com.lanberix.streamline.data.co_report.api.COReportsApi
import com.lanberix.streamline.data.co_report.db.COReportEntity
import com.lanberix.streamline.data.co_report.db.COReportsDao
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.mapper.toDomain
import com.lanberix.streamline.data.record.api.COReportRequestParams
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.repository.COReport
import com.lanberix.streamline.domain.repository.COReportsRepository
import java.util.Date

class COReportsRepositoryDefault(
    private val logger: Logger,
    private val coReportsApi: COReportsApi,
    private val databaseProvider: DatabaseProvider
) : COReportsRepository {

    /**
     * Null until init runs, so each DAO use goes through a null check.
     */
    private var coReportsDao: COReportsDao? = null

    override fun init() {
        // If getDatabase returns null, this throws instead of leaving the DAO unset.
        coReportsDao = databaseProvider.getDatabase()!!.coReportsDao()
    }

    override suspend fun isLocalExists(alias: String): Boolean {
        return (coReportsDao?.countByAlias(alias) ?: 0) > 0
    }

    override suspend fun get(alias: String): LCE<COReport> = try {
        coReportsDao
            ?.getByAlias(alias)
            ?.let { LCE.Success(it.toDomain()) }
            ?: LCE.Empty
    } catch (e: Exception) {
        logger.toError(e)
        LCE.Error(e.message ?: "Error during getting local COReport", ErrorType.UNKNOWN)
    }

    override suspend fun sync(server: String, alias: String): LCE<COReport> {
        val coReportsDao = coReportsDao
            ?: return LCE.Error("Connection to Database failed", ErrorType.UNKNOWN)
        // With no stored row the hash is empty, which later tells handleSuccessResponse that
        // nothing is stored locally.
        val lastHash = coReportsDao.getByAlias(alias)?.hash ?: ""
        val params = COReportRequestParams(
            alias = alias,
            hash = lastHash
        )
        // The stored hash is passed as newHash, so later comparisons are against what the database
        // already holds.
        return handleCOReportsResponse(alias, lastHash, coReportsApi.report(server, params))
    }

    @VisibleForTesting
    suspend fun handleCOReportsResponse(
        alias: String, newHash: String, response: LCE<COReportResponse?>
    ): LCE<COReport> {
        return when (response) {
            is LCE.Success -> handleSuccessResponse(alias, newHash, response.data)
            is LCE.Error -> LCE.Error(response.message, response.type).also {
                logger.toError(response.message)
            }

            else -> LCE.Error("Wrong response from server", ErrorType.UNKNOWN).also {
                logger.toError(it.message)
            }
        }
    }

    @VisibleForTesting
    suspend fun handleSuccessResponse(
        alias: String, newHash: String, response: COReportResponse?
    ): LCE<COReport> {
        // No new data for an already stored report, or the hash is unchanged: serve the local copy
        if ((response?.data == null && newHash.isNotEmpty()) || response?.hash == newHash) {
            logger.toDebug("Report not changed")
            return get(alias)
        }
        // Reached when nothing is stored and the server sent no data. For example, newHash "" and
        // response data null fail the first check, because null is not equal to "", so Empty is
        // returned.
        if (response?.data == null) return LCE.Empty
        return if (isValid(response)) {
            LCE.Success(saveRetrievedReport(response))
        } else LCE.Error("Wrong response from server", ErrorType.UNKNOWN).also {
            logger.toError(it.message)
        }
    }

    /**
     * fromResponse force-unwraps these same four fields, so this check must pass before saving.
     */
    private fun isValid(response: COReportResponse) = response.hash != null
            && response.type != null
            && response.alias != null
            && response.data != null

    @VisibleForTesting
    suspend fun saveRetrievedReport(reportResponse: COReportResponse): COReport {
        val coReportEntity = reportResponse.fromResponse()
        insertOrUpdateByAlias(coReportEntity)
        return coReportEntity.toDomain()
    }

    suspend fun insertOrUpdateByAlias(coReportEntity: COReportEntity) {
        coReportsDao?.let { dao ->
            val existIdInDb = dao.getIdByAlias(coReportEntity.alias)
            if (existIdInDb == null) {
                dao.insertOrReplace(coReportEntity)
            } else {
                // Copying the stored id makes update target the existing row.
                coReportEntity.id = existIdInDb
                dao.update(coReportEntity)
            }
        }
    }

    /**
     * A missing name becomes an empty string, and the date records when the report was saved, not
     * a server value.
     */
    private fun COReportResponse.fromResponse() = COReportEntity(
        hash = hash!!,
        type = type!!,
        name = name ?: "",
        alias = alias!!,
        date = Date(),
        data = data!!
    )

}
