/*
 * Loads every record of the scheduled-task model from the default host, keeps those whose active
 * field is the string "true" and whose condition passes, turns them into periodic tasks and hands
 * each one to the runner. All other loaded records go to stopAllIfStarted. The host picked while
 * loading is kept in a field that condition checks read later, so loading must come first. Any
 * exception that reaches execute is logged, not rethrown, and ends the run, while a failure
 * building one task only drops that record.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.helper.contains
import com.lanberix.streamline.domain.helper.firstValue
import com.lanberix.streamline.domain.js.EnvironmentTarget
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import com.lanberix.streamline.domain.providers.MultiServerProvider
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class JsJobsSchedulerDefault(
    private val log: Logger,
    private val modelsRepository: ModelsRepository,
    private val recordsRepository: RecordsRepository,
    private val multiServerProvider: MultiServerProvider,
    private val jsTaskRunner: JsTaskRunner,
    private val jsEnvironmentBuilderCreator: JSEnvironmentBuilderCreator,
    private val stopTurnedOffBackgroundJobs: StopTurnedOffBackgroundJobs
) : JsJobsScheduler {

    private val MODEL_ALIAS = "sys_mc_scheduled_tasks"
    private val FIELD_ALIAS_CONDITION = "condition"
    private val FIELD_ALIAS_ACTIVE = "active"
    private val FIELD_ALIAS_SCRIPT = "mobile_client_script"
    private val FIELD_ALIAS_START = "start_from"

    private val FIELD_ALIAS_INTERVAL = "time_interval"

    /**
     * Parses start values with a date, a time and a numeric zone offset such as +0300.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)

    override suspend fun execute() {
        try {
            val allRecords = getAllRecords()
            val actualRecords = allRecords.filter { it.dynamicParameters.firstValue(FIELD_ALIAS_ACTIVE) == "true" }.toMutableList()
            // Filtering is done in two steps, so a condition script is only compiled for active
            // records.
            actualRecords.retainAll {
                checkCondition(it)
            }
            val jobs = mapJsPeriodicTasks(actualRecords)
            jobs.forEach { jsTaskRunner.run(it) }
            // removeAll matches by Record equality, leaving exactly the loaded records that were
            // inactive or failed their condition.
            val turnedJobsOffRecords = allRecords.toMutableList()
            turnedJobsOffRecords.removeAll(actualRecords)
            stopTurnedOffBackgroundJobs.stopAllIfStarted(turnedJobsOffRecords)
        } catch (e: Exception) {
            log.toError(e)
        }
    }

    /**
     * Assigned in getAllRecords and read in checkCondition, so checking a condition before any
     * load throws UninitializedPropertyAccessException.
     */
    private lateinit var server: String

    private suspend fun getAllRecords(): List<Record> {
        server = multiServerProvider.getDefaultHost()
        val model = modelsRepository.getModel(MODEL_ALIAS, server)
        // A missing model yields an empty list, so nothing runs and nothing is stopped.
        if (model == null) {
            log.toError("Jobs scheduler: cannot find model by alias $MODEL_ALIAS, found: $model")
            return listOf()
        }
        val records = recordsRepository.getAll(model.id, server, RecordParts.DYNAMICS)
        return records
    }

    private fun checkCondition(record: Record): Boolean {
        // A record with no condition field is never scheduled, while an empty condition counts as
        // passed.
        if (!record.dynamicParameters.contains(FIELD_ALIAS_CONDITION)) {
            return false
        }
        val jsCondition = record.dynamicParameters.firstValue(FIELD_ALIAS_CONDITION)
        return if (jsCondition.isEmpty())
            true
        else {
            checkCondition(jsCondition)
        }
    }

    private fun checkCondition(jsCondition: String): Boolean {
        // A fresh environment is built for each condition, and the condition passes exactly when
        // compileScript returns true.
        val jsEnvironmentBuilder = jsEnvironmentBuilderCreator.create(server, EnvironmentTarget.JS_JOBS)
        val environment = jsEnvironmentBuilder.build()
        return environment.compileScript(jsCondition)

    }

    private fun mapJsPeriodicTasks(records: List<Record>): List<JsPeriodicTask> {
        val jsTasks = mutableListOf<JsPeriodicTask>()

        // A record that fails here stays in actualRecords, so it is neither run nor passed to
        // stopAllIfStarted.
        records.forEach {record ->
            try {
                log.toDebug("Jobs scheduler: create background job from $record")
                jsTasks.add(createJsPeriodicTask(record))
            } catch (e: Exception) {
                log.toError(e)
            }
        }
        return jsTasks
    }

    private fun createJsPeriodicTask(record: Record): JsPeriodicTask {
        return JsPeriodicTask(
            id = record.id,
            server = record.server,
            script = record.dynamicParameters.firstValue(FIELD_ALIAS_SCRIPT),
            start = record.getStartDate(),
            interval = record.getInterval(),
            hash = record.time
        )
    }

    private fun Record.getStartDate(): Date {
        val strDate = dynamicParameters.firstValue(FIELD_ALIAS_START)
        return parseDateTime(strDate)
    }

    private fun parseDateTime(strDate: String): Date {
        return dateFormat.parse(strDate)
    }

    private fun Record.getInterval(): Long {
        // The field holds minutes, for example "15" becomes 900000 ms, and a non-numeric value
        // throws and drops the record.
        val minutes = dynamicParameters.firstValue(FIELD_ALIAS_INTERVAL).toLong()
        return TimeUnit.MINUTES.toMillis(minutes)
    }
}
