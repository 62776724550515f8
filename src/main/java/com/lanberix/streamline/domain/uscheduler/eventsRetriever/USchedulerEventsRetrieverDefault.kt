/*
 * Builds scheduler events for a main source and its sub-sources over a date range by querying
 * records and turning each into a USchedulerEvent with dates and appearance styling. getEvents
 * stores the server, sources and range in fields, then sends each source down one of two paths
 * chosen by the "co_engine" config value. The CO2 path queries once per appearance data entry,
 * limited to the current user as assignee and an optional filter; the CO1 path queries once on the
 * appearance's start and end fields. Both paths drop records failing the resource check, the
 * source matcher or pending offline deletion, then derive start and end dates, falling back to a
 * default duration.
 */
package com.lanberix.streamline.domain.uscheduler.eventsRetriever

import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.AppearanceData
import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.entity.serialized.OfflineEditType
import com.lanberix.streamline.domain.helper.FilterMatcherCreator
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.providers.UserProvider
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import com.lanberix.streamline.domain.uscheduler.USchedulerEvent
import com.lanberix.streamline.domain.uscheduler.USchedulerSourceDefault
import com.lanberix.streamline.domain.util.DateUtils

import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class USchedulerEventsRetrieverDefault(
    private val recordsRepository: RecordsRepository,
    private val modelResourcesRepository: ModelResourcesRepository,
    private val modelsRepository: ModelsRepository,
    private val configProvider: ConfigProvider,
    private val userProvider: UserProvider,
    private val filterMatcherCreator: FilterMatcherCreator
) : USchedulerEventsRetriever {

    /**
     * Fallback lengths in minutes when a record has no usable end. CO2 uses 120 only when the
     * appearance duration is not positive; CO1 always uses 60.
     */
    private val DEFAULT_DURATION_MINUTES_CO2 = 120;
    private val DEFAULT_DURATION_MINUTES_CO1 = 60;

    /**
     * Set by each getEvents call and read by the helpers, so the public per-source methods must
     * run after it. A second call on the same instance replaces these values for any call still in
     * progress.
     */
    private lateinit var server: String
    private lateinit var mainSource: USchedulerSourceDefault
    private lateinit var subSources: List<USchedulerSourceDefault>
    private lateinit var startDate: Date
    private lateinit var endDate: Date

    /**
     * Main source events come first, then each sub-source in list order; a record reached through
     * two sources yields two events.
     */
    override suspend fun getEvents(
        server: String,
        mainSourceArg: USchedulerSourceDefault,
        subSourcesArg: List<USchedulerSourceDefault>,
        startDate: Date,
        endDate: Date
    ): List<USchedulerEvent> {
        this.server = server;
        this.mainSource = mainSourceArg;
        this.subSources = subSourcesArg;
        this.startDate = startDate;
        this.endDate = endDate;

        val events = mutableListOf<USchedulerEvent>()
        events.addAll(getEvents(mainSource))
        subSources.forEach { events.addAll(getEvents(it)) }

        return events;
    }

    /**
     * The engine is read from config again for every source rather than once per getEvents call.
     */
    suspend fun getEvents(source: USchedulerSourceDefault): List<USchedulerEvent> {
        return if (isCO2()) {
            getEventsForCO2(source)
        } else {
            getEventsForCO1(source)
        }
    }

    /**
     * The value is parsed as a float: "2" or "1.5" selects CO2, while "1", a missing value or
     * non-numeric text selects CO1.
     */
    private fun isCO2(): Boolean {
        return configProvider.getString("co_engine")?.toFloatOrNull()?.let { it > 1 } ?: false;
    }

    suspend fun getEventsForCO2(source: USchedulerSourceDefault): List<USchedulerEvent> {
        return source.appearance.data.flatMap { getEventsByAppearanceData(it, source) }
    }

    /**
     * Returns nothing when no model resolves, the start alias is empty or no resource alias is
     * set. The resource check in removeMismatchedRecords uses the source's appearance, not this
     * entry.
     */
    suspend fun getEventsByAppearanceData(appearanceData: AppearanceData, source: USchedulerSourceDefault): List<USchedulerEvent> {
        val model = getModel(appearanceData, source.model) ?: return emptyList()
        if(appearanceData.start.isNullOrEmpty()) return emptyList()
        if(appearanceData.resource == null) return emptyList()

        val conditions = createConditions(appearanceData.start!!, appearanceData.end, appearanceData.resource!!)
        var records = recordsRepository.getAllByConditions(
            model.id,
            server,
            conditions,
            RecordParts.DYNAMICS
        )
        records = removeMismatchedRecords(source, records)
        records = filterRecords(model.id, records, appearanceData)

        // -1 stands for a start alias matching no model field, and a null end id for an unmatched
        // end alias; both are passed on as lookup keys.
        var startAtFieldId = model.fields.find { it.alias == appearanceData.start }?.id ?: -1;
        var endAtFieldId = model.fields.find { it.alias == appearanceData.end }?.id;

        val events = mutableListOf<USchedulerEvent>();
        for (record in records) {
            // Records without a parsable start date produce no event.
            val contextStartDate = findStartDate(startAtFieldId, record);
            if(contextStartDate == null) continue;

            // A duration of 45 gives 45 minutes; 0 or below gives the 120-minute default.
            val durationMinutes = if(appearanceData.duration > 0) appearanceData.duration.toInt() else DEFAULT_DURATION_MINUTES_CO2;
            val contextEndDate = findEndDate(endAtFieldId, record, contextStartDate, durationMinutes)

            events.add(
                mapCo2Record(
                    record,
                    model,
                    appearanceData,
                    contextStartDate,
                    contextEndDate
                )
            )
        }

        return events;
    }

    /**
     * Type "model" loads the named model for this server and yields null when no name is given;
     * any other type reuses the source's model.
     */
    suspend fun getModel(appearanceData: AppearanceData, sourceModel: ModelDefault): ModelDefault? {
        if (appearanceData.type == "model") {
            return modelsRepository.getModel(appearanceData.model ?: return null, server)
        }
        return sourceModel;
    }

    /**
     * Combines the date range with "assignee equals current user" into a single-condition list.
     */
    private fun createConditions(
        startAtFieldAlias: String,
        endAtFieldAlias: String?,
        assigneeAlias: String
    ): List<ValueCondition> {
        var betweenDates = createBetweenDatesCondition(startAtFieldAlias, endAtFieldAlias)

        val condition = ComplexCondition(
            0,
            betweenDates,
            ConditionSign.AND,
            AliasCondition(0, assigneeAlias, "=", userProvider.getCurrentUserId())
        )

        return listOf(condition);
    }

    /**
     * A null or blank filter keeps every record; otherwise a matcher is built for this server and
     * model.
     */
    private fun filterRecords(modelId: Int, records: List<Record>, appearanceData: AppearanceData) : List<Record>{
        if(appearanceData.filter.isNullOrBlank()) return records

        val recordsMatcher = filterMatcherCreator.create(server, modelId, appearanceData.filter!!);

        return records.filter{recordsMatcher.match(it)}
    }

    suspend fun mapCo2Record(
        record: Record,
        model: ModelDefault,
        appearanceData: AppearanceData,
        startDate: Date,
        endDate: Date
    ): USchedulerEvent {
        var actualStartDate = startDate
        var actualEndDate = endDate

        // Day tiles widen to whole days, e.g. 10:15 to 14:00 becomes the start of the first day
        // through the end of the last.
        if (appearanceData.tile?.tileMode == "day") {
            actualStartDate = DateUtils.startOfDay(actualStartDate)
            actualEndDate = DateUtils.endOfDay(actualEndDate)
        }

        // The lookups run one after another; null title or colors become empty strings below.
        val title = modelResourcesRepository.getAppearanceTitleForRecord(
            server,
            model,
            appearanceData,
            record
        )
        val bgColor = modelResourcesRepository.getAppearanceBackgroundForRecord(
            server,
            model,
            appearanceData,
            record
        )
        val borderWidth = modelResourcesRepository.getAppearanceBorderWidthForRecord(
            server,
            model,
            appearanceData,
            record
        )
        val borderColor = modelResourcesRepository.getAppearanceBorderColorForRecord(
            server,
            model,
            appearanceData,
            record
        )
        val sideColor = modelResourcesRepository.getAppearanceSideColorForRecord(
            server,
            model,
            appearanceData,
            record
        )

        return USchedulerEvent(
            record.id,
            record.model,
            title ?: "",
            record.server,
            bgColor ?: "",
            borderWidth,
            borderColor ?: "",
            sideColor ?: "",
            actualStartDate,
            actualEndDate
        )
    }

    /**
     * Unlike CO2, there is no assignee or filter condition, and both field aliases must resolve or
     * the source yields nothing.
     */
    suspend fun getEventsForCO1(source: USchedulerSourceDefault) : List<USchedulerEvent> {
        val startAtFieldAlias = source.model.fields.find{it.id == source.appearance.startAtFieldId}?.alias;
        val endAtFieldAlias = source.model.fields.find{it.id == source.appearance.endAtFieldId}?.alias;
        if(startAtFieldAlias == null || endAtFieldAlias == null) return emptyList();

        val conditions = listOf(createBetweenDatesCondition(startAtFieldAlias, endAtFieldAlias));

        var records = recordsRepository.getAllByConditions(
            source.model.id,
            server,
            conditions,
            RecordParts.DYNAMICS
        )
        records = removeMismatchedRecords(source, records)

        val events = mutableListOf<USchedulerEvent>();
        for (record in records) {
            // The end is computed before the start is checked. A record without a start falls back
            // to the range start here, but mapCo1Record then returns null, so it adds no event.
            val contextEndDate = findEndDate(source.appearance.endAtFieldId, record, findStartDate(source.appearance.startAtFieldId, record) ?: startDate, DEFAULT_DURATION_MINUTES_CO1)
            mapCo1Record(record, source.model, source.appearance, source.appearance.startAtFieldId, contextEndDate)?.let{
                events.add(it);
            }
        }

        return events;
    }

    /**
     * Bounds are epoch milliseconds as strings. With an end alias, a record matches when its start
     * or its end falls inside the range, both bounds inclusive, or when it starts before the range
     * and ends after it.
     */
    private fun createBetweenDatesCondition(startAtFieldAlias: String, endAtFieldAlias: String?): ValueCondition {
        val sTime = startDate.time.toString();
        val eTime = endDate.time.toString();
        val betweenDates =
            createBetweenCondition(startAtFieldAlias, sTime, eTime)

        // Without an end alias only the start must lie in range. With range 1000..2000, a record
        // from 500 to 2500 matches through the spanning branch, while one from 500 to 900 matches
        // nothing.
        if(!endAtFieldAlias.isNullOrEmpty()) {
            return ComplexCondition(
                0,
                ComplexCondition(0, betweenDates, ConditionSign.OR, createBetweenCondition(endAtFieldAlias, sTime, eTime)),
                ConditionSign.OR,
                ComplexCondition(
                    0,
                    AliasCondition(0, startAtFieldAlias, "<=", sTime),
                    ConditionSign.AND,
                    AliasCondition(0, endAtFieldAlias, ">=", eTime)
                )
            )
        }

        return betweenDates;
    }

    /**
     * Both bounds are inclusive, so values equal to either edge match.
     */
    private fun createBetweenCondition(fieldAlias: String, minValue: String, maxValue: String): ValueCondition {
        return ComplexCondition(
            0,
            AliasCondition(0, fieldAlias, ">=", minValue),
            ConditionSign.AND,
            AliasCondition(0, fieldAlias, "<=", maxValue)
        )
    }

    /**
     * Filters a copy, leaving the repository list untouched. A record is dropped if it fails the
     * resource check, fails the source matcher or is pending offline deletion.
     */
    private fun removeMismatchedRecords(source: USchedulerSourceDefault, records : List<Record>): List<Record>{
        val result = records.toMutableList();
        result.removeAll{!matchesAppearanceResource(source.appearance, it)};
        result.removeAll{!source.recordsMatcher.match(it)};
        result.removeAll{deletedOffline(it)}

        return result;
    }

    // A record matches when any of the resource fields has a value or a default value.
    private fun matchesAppearanceResource(appearance: AppearanceDefault, record: Record): Boolean {
        // An appearance with no resource fields accepts every record. A field absent from the
        // record counts as empty.
        if (appearance.resource.fieldIds.isEmpty()) return true

        return appearance.resource.fieldIds.any { id ->
            val dynamic = record.dynamicParameters.find { it.id == id.toInt() }
            !dynamic?.value.isNullOrEmpty() || !dynamic?.defaultValue.isNullOrEmpty()
        }
    }

    /**
     * Only an offline delete with no recorded exception hides the record; a failed delete stays
     * visible.
     */
    private fun deletedOffline(record: Record) : Boolean {
        return record.offlineEdit?.type == OfflineEditType.DELETE && record.offlineEdit?.exception == null;
    }

    /**
     * Returns null when the start cannot be parsed. CO1 events carry border width 0 and empty
     * border and side colors.
     */
    suspend fun mapCo1Record(
        record: Record,
        model: ModelDefault,
        appearance: AppearanceDefault,
        startAtFieldId: Int,
        eventEndDate: Date
    ): USchedulerEvent?{
        val eventStartDate = findStartDate(startAtFieldId, record) ?: return null;

        val title = modelResourcesRepository.getAppearanceTitleForRecord(
            server,
            model,
            appearance,
            record
        )
        val bgColor = modelResourcesRepository.getAppearanceBackgroundForRecord(
            server,
            model,
            appearance,
            record
        )

        return USchedulerEvent(
            record.id,
            record.model,
            title ?: "",
            record.server,
            bgColor ?: "",
            0,
            "",
            "",
            eventStartDate,
            eventEndDate
        )
    }

    /**
     * Uses the first dynamic parameter whose id matches.
     */
    private fun findStartDate(startAtFieldId: Int, record: Record): Date? {
        val startAtDynamicParameter = record.dynamicParameters.find { it.id == startAtFieldId }?.value;

        return startAtDynamicParameter.parseDateOrNull();
    }

    private fun findEndDate(endAtFieldId: Int?, record: Record, eventStartDate: Date, durationMinutes: Int): Date {
        val endAtDynamicParameter = record.dynamicParameters.find { it.id == endAtFieldId }?.value;
        val endAtDate = endAtDynamicParameter.parseDateOrNull();
        // A stored end is used only if it is at least 30 minutes after the start. For example,
        // start 10:00 with end 10:20, or an end before the start, falls back to start plus
        // duration, giving 11:00 for CO1.
        if(endAtDate != null && (endAtDate.time - eventStartDate.time >= TimeUnit.HOURS.toMillis(1) / 2)) return endAtDate;

        val calendar = Calendar.getInstance();
        calendar.time = eventStartDate;
        // Minutes past the hour roll into the next hour, and past midnight into the next day:
        // 23:30 plus 45 minutes gives 00:15 the following day.
        calendar.add(Calendar.MINUTE, durationMinutes)

        return calendar.time;
    }

    /**
     * Only ParseException becomes null; any other exception from DateUtils propagates to the
     * caller.
     */
    private fun String?.parseDateOrNull() : Date? {
        return try{
            DateUtils.tryParseDate(this);
        }catch(e: ParseException) { null }
    }
}
