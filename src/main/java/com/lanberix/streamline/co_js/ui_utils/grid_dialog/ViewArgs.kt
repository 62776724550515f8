package com.lanberix.streamline.co_js.ui_utils.grid_dialog

/**
 * What the grid dialog shows: the records of one view of a model, narrowed by a filter condition.
 */
data class ViewArgs(
    val server: String,
    val coId: Int,
    val viewId: Int,
    val filterCondition: String,
)
