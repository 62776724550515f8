/*
 * Chooses the display item for a report by its type. create stores the report and the listener in
 * fields before branching, because the private builders read them from there. A summary whose data
 * has a non-blank gauge_type becomes a gauge item, and any other summary becomes a summary item.
 * Unmatched types become COReportUnknownItem, and isActual is set on each result last.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanberix.streamline.domain.providers.MultiServerProvider
import com.lanberix.streamline.domain.repository.COReport
import com.lanberix.streamline.domain.repository.COReportType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class COReportItemFactoryImpl(
    multiServerProvider: MultiServerProvider
) : COReportItemFactory {
    /**
     * Both fields hold the arguments of the current create call, and the builders read them
     * instead of taking parameters.
     */
    private lateinit var coReport: COReport
    private lateinit var eventsListener: COReportEventsListener
    private val coReportSummaryItemCreator: COReportSummaryItemCreator =
        COReportSummaryItemCreatorImpl(multiServerProvider)
    private val coReportGaugeItemCreator: COReportGaugeItemCreator =
        COReportGaugeItemCreatorImpl()

    override fun create(
        coReport: COReport,
        isActual: Boolean,
        eventsListener: COReportEventsListener
    ): COReportItem {
        this.coReport = coReport
        this.eventsListener = eventsListener
        // Order matters here: the gauge check must come before the plain SUMMARY branch, or every
        // summary would become a summary item.
        return when {
            coReport.type == COReportType.GRAPH -> createGraphItem()
            coReport.type == COReportType.TABLE -> createTableItem()
            (coReport.type == COReportType.SUMMARY) && hasGaugeType() -> createGaugeItem()
            coReport.type == COReportType.SUMMARY -> createSummaryItem()
            else -> COReportUnknownItem
        }.apply { this.isActual = isActual }
    }

    /**
     * Parses the data as a JSON object. Invalid JSON, data that is not an object, or a missing
     * gauge_type key throws, and the result is then no gauge.
     */
    private fun hasGaugeType(): Boolean {
        return try {
            val jsonParser = JsonParser()
            val jsonObject: JsonObject = jsonParser.parse(coReport.data).asJsonObject
            jsonObject.get("gauge_type").asString.isNullOrBlank() == false
        } catch (e: Exception) {
            false
        }
    }

    private fun createGraphItem(): COReportGraphItem {
        return COReportGraphItem(
            date = getFormattedActualDate(coReport.date),
            eventsListener = eventsListener,
            json = coReport.data
        )
    }

    private fun createTableItem(): COReportTableItem {
        return COReportTableItem(
            date = getFormattedActualDate(coReport.date),
            eventsListener = eventsListener,
            html = coReport.data
        )
    }

    private fun createGaugeItem(): COReportGaugeItem {
        return coReportGaugeItemCreator.create(coReport).apply {
            this.date = getFormattedActualDate(coReport.date)
            // The qualified this is needed because, inside apply, the bare name would refer to the
            // item's own eventsListener.
            this.eventsListener = this@COReportItemFactoryImpl.eventsListener
        }
    }

    private fun createSummaryItem(): COReportSummaryItem {
        return coReportSummaryItemCreator.create(coReport).apply {
            this.date = getFormattedActualDate(coReport.date)
            this.eventsListener = this@COReportItemFactoryImpl.eventsListener
        }
    }

    private fun getFormattedActualDate(date: Date): String {
        // Gives the day, the abbreviated English month, a four-digit year and 24-hour time, in the
        // default time zone.
        return SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK).format(date)
    }
}
