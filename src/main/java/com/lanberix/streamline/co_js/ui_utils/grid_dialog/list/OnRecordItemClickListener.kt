package com.lanberix.streamline.co_js.ui_utils.grid_dialog.list

import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.ui.widget.customtable.CustomTableEventsListener

/**
 * Row taps, plus the table's cell events, which the rows' cells receive.
 */
interface OnRecordItemClickListener : CustomTableEventsListener {

    fun onItemClick(item: RecordItem, position: Int)
}
