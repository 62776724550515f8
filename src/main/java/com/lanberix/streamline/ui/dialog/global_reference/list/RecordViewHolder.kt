package com.lanberix.streamline.ui.dialog.global_reference.list

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.ui.dialog.global_reference.vm.GlobRefItem
import com.lanberix.streamline.ui.widget.customtable.CustomTable

/**
 * Renders one GlobRefItem into a recycled CustomTable row.
 */
class RecordViewHolder(
    private val tableView: CustomTable,
    onItemClickListener: (pos: Int) -> Unit
) : RecyclerView.ViewHolder(tableView) {

    /**
     * Resolved once per holder, so bind does no resource lookups.
     */
    private val colorBlue = ContextCompat.getColor(itemView.context, R.color.blue)

    init {
        // The position is read when the click happens, not at bind time, so it reflects the row's
        // current index after any list changes.
        itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClickListener.invoke(adapterPosition) }
    }

    fun bind(item: GlobRefItem) {

        // The table is reused across records, so styles left over from a previous binding must be
        // cleared first.
        tableView.resetStyles()

        applyDynamicParameters(item)

        //Apply appearance params after dynamic for applying over them
        applyAppearance(item)

        //Apply checked item background color after appearance
        if (item.isChecked) tableView.setRowsBackgroundColor(colorBlue)
    }

    private fun applyDynamicParameters(item: RecordItem) {
        //processing dynamic parameters for each cell
        item.cells.forEach { cell: LayoutCell -> tableView.applyField(cell, null) }
    }

    private fun applyAppearance(item: RecordItem) {
        //Processing appearance params
        //using all initialized cells (with filled content)
        tableView.applyAppearanceRules(item.cells)
    }
}
