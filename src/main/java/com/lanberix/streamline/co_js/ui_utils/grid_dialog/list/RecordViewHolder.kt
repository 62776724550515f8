package com.lanberix.streamline.co_js.ui_utils.grid_dialog.list

import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.ui.widget.customtable.CustomTable
import com.lanberix.streamline.ui.widget.customtable.CustomTableEventsListener

/**
 * Renders one RecordItem into a recycled CustomTable row.
 */
class RecordViewHolder(
    private val tableView: CustomTable,
    onItemClickListener: (Int) -> Unit
) : RecyclerView.ViewHolder(tableView) {

    init {
        // The position is read when the click happens, so it follows item moves.
        itemView.setOnClickListener {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClickListener(position)
        }
    }

    fun bind(item: RecordItem, eventsListener: CustomTableEventsListener?) {
        // Holders are recycled, so the previous record's styles are cleared first.
        tableView.resetStyles()
        item.cells.forEach { tableView.applyField(it, eventsListener) }
        // Appearance goes over the dynamic values.
        tableView.applyAppearanceRules(item.cells)
    }
}
