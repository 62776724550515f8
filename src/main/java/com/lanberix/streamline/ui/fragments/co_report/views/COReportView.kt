/*
 * Hosts one child view per report kind and shows the item assigned to coReportItem in the matching
 * child. All four children are created and added in init. Setting coReportItem stores the item,
 * then update passes it to the matching child's own update, and onLayout gives bounds only to that
 * child.
 */
package com.lanberix.streamline.ui.fragments.co_report.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.lanberix.streamline.ui.fragments.co_report.COReportGaugeItem
import com.lanberix.streamline.ui.fragments.co_report.COReportGraphItem
import com.lanberix.streamline.ui.fragments.co_report.COReportItem
import com.lanberix.streamline.ui.fragments.co_report.COReportNullItem
import com.lanberix.streamline.ui.fragments.co_report.COReportSummaryItem
import com.lanberix.streamline.ui.fragments.co_report.COReportTableItem
import com.lanberix.streamline.ui.fragments.co_report.COReportUnknownItem

class COReportView : FrameLayout {

    private lateinit var graphView: COReportGraphView
    private lateinit var tableView: COReportTableView
    private lateinit var summaryView: COReportSummaryView
    private lateinit var gaugeView: COReportGaugeView

    /**
     * The initial unknown item does not go through the setter, so construction never reaches the
     * throwing branch in update.
     */
    var coReportItem: COReportItem = COReportUnknownItem
        set(value) {
            field = value
            update(value)
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        addGraphView()
        addTableView()
        addSummaryView()
        addGaugeView()
    }

    private fun addGraphView() {
        graphView = COReportGraphView(context)
        addView(graphView)
    }

    private fun addTableView() {
        tableView = COReportTableView(context)
        addView(tableView)
    }

    private fun addSummaryView() {
        summaryView = COReportSummaryView(context)
        addView(summaryView)
    }

    private fun addGaugeView() {
        gaugeView = COReportGaugeView(context)
        addView(gaugeView)
    }

    private fun update(graphItem: COReportItem) {
        // A null item leaves every child unchanged. Any type outside the listed ones, such as the
        // default unknown item, throws.
        when(graphItem) {
            is COReportGraphItem -> graphView.update(graphItem)
            is COReportTableItem -> tableView.update(graphItem)
            is COReportSummaryItem -> summaryView.update(graphItem)
            is COReportGaugeItem -> gaugeView.update(graphItem)
            is COReportNullItem -> return
            else -> throw IllegalArgumentException("Can't display unknown view type")
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Only the child matching the current item is laid out, and it gets this view's whole
        // bounds. For a null or unknown item no child is laid out.
        val view = when (coReportItem) {
            is COReportGraphItem -> graphView
            is COReportTableItem -> tableView
            is COReportSummaryItem -> summaryView
            is COReportGaugeItem -> gaugeView
            else -> return
        }
        view.layout(left, top, right, bottom)
    }
}
