/*
 * Turns a report's JSON data into a gauge item that holds one or two graphs. create parses the
 * data into gaugeData, and the graph helpers then read that map, so the parse must come first.
 * Each graph gets its own slice of the data serialized back to JSON.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanberix.streamline.domain.repository.COReport

class COReportGaugeItemCreatorImpl : COReportGaugeItemCreator {
    private val gson = Gson()
    /**
     * Replaced on every create call, and only valid after the parse in create.
     */
    private lateinit var gaugeData: Map<String, Any>

    override fun create(coReport: COReport): COReportGaugeItem {
        gaugeData = gson.fromJson(
            coReport.data,
            object : TypeToken<Map<String, Any>>() {}.type
        )
        return COReportGaugeItem(
            firstGraph = createFirstGraphItem(),
            secondGraph = createSecondGraphItem()
        )
    }

    // Gauge data is either keyed by graph index ("0", "1") or is a single graph itself
    private fun createFirstGraphItem(): COReportGraphItem {
        return if (gaugeData.containsKey("0")) {
            createGraphItem(gaugeData.getValue("0"))
        } else {
            createGraphItem(gaugeData)
        }
    }

    private fun createSecondGraphItem(): COReportGraphItem? {
        // Without the key "1", the item has just one graph.
        if (gaugeData.containsKey("1") == false) { return null }
        return createGraphItem(gaugeData.getValue("1"))
    }

    private fun createGraphItem(value: Any): COReportGraphItem {
        return COReportGraphItem(
            json = gson.toJson(value)
        )
    }
}
