/*
 * Stacks two chart views vertically and fills them from a COReportGaugeItem: the first graph
 * always goes to the top view, and the optional second graph goes to the bottom one. Both views
 * are created in each constructor, so update can be called at any time after construction.
 */
package com.lanberix.streamline.ui.fragments.co_report.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.lanberix.streamline.ui.fragments.co_report.COReportGaugeItem
import com.lanberix.streamline.utils.ViewUtils

class COReportGaugeView : LinearLayout {
    private lateinit var topGraphView : COReportGraphView
    private lateinit var bottomGraphView : COReportGraphView

    constructor(context: Context)
            : super(context) {
        init()
        addGraphs()
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        init()
        addGraphs()
    }

    private fun init() {
        orientation = LinearLayout.VERTICAL
    }

    private fun addGraphs() {
        topGraphView = addGraphView()
        bottomGraphView = addGraphView()
    }

    private fun addGraphView() : COReportGraphView {
        val gaugeView = COReportGraphView(context)
        // Height 0 with weight 1 on both children makes them share the vertical space equally
        // while both are shown.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, 0)
        params.weight = 1f
        gaugeView.layoutParams = params
        addView(gaugeView)
        return gaugeView
    }

    fun update(item: COReportGaugeItem) {
        // With no second graph only the bottom view's visibility changes; it keeps whatever page
        // it loaded before.
        ViewUtils.setVisible(bottomGraphView, item.secondGraph != null)
        topGraphView.update(item.firstGraph)
        item.secondGraph?.let { bottomGraphView.update(it) }
    }

}
