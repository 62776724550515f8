/*
 * Binds one RecordItem into a recycled CustomTable row and reports taps by adapter position. The
 * owner supplies a position callback; bind first clears earlier styles, then applies each cell as
 * a field, then runs appearance rules over all cells.
 */
package com.lanberix.streamline.ui.dialog.reference.list

import androidx.recyclerview.widget.RecyclerView

import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.ui.widget.customtable.CustomTable

class RecordViewHolder(
    private val tableView: CustomTable,
    onItemClickListener: (Int) -> Unit
) : RecyclerView.ViewHolder(tableView) {

    init {
        itemView.setOnClickListener {
            // Taps arriving while the row is detached or being removed have no position and are
            // dropped.
            if (adapterPosition != RecyclerView.NO_POSITION) onItemClickListener(adapterPosition)
        }
    }

    fun bind(item: RecordItem) {
        tableView.resetStyles()
        applyDynamicParameters(item)
        applyAppearance(item)
    }

    private fun applyDynamicParameters(item: RecordItem) {
        item.cells.forEach { layoutCell ->
            tableView.applyField(layoutCell, null)
        }
    }

    private fun applyAppearance(item: RecordItem) {
        val cells = item.cells
        tableView.applyAppearanceRules(cells)
    }
}
