/*
 * Shows one record in a row whose root view is a check box and passes user toggles on by adapter
 * position; in read-only mode no listener is attached and the box is disabled.
 */
package com.lanberix.streamline.ui.dialog.rtl.list

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

class RecordViewHolder(itemView: View, private val isReadOnly: Boolean, onItemCheckedChangeListener: (Int, Boolean) -> Unit) : RecyclerView.ViewHolder(itemView) {

    /**
     * The inflated row must itself be a CheckBox, or this cast throws.
     */
    private val checkBox = itemView as CheckBox

    /**
     * Skips events from a holder that has no current adapter position.
     */
    private val onCheckedListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        if (adapterPosition != RecyclerView.NO_POSITION) onItemCheckedChangeListener.invoke(adapterPosition, isChecked)
    }

    init {
        if (!isReadOnly) {
            checkBox.setOnCheckedChangeListener(onCheckedListener)
        }
    }

    fun bind(item: RTLListItem) {
        checkBox.text = item.name
        setCheckedWithoutNotify(item.isChecked)
        checkBox.isEnabled = !isReadOnly
    }

    // Updates the check state without reporting it back to the listener
    private fun setCheckedWithoutNotify(isChecked: Boolean) {
        if (isReadOnly) {
            checkBox.isChecked = isChecked
        } else {
            // Detached so that setting a recycled row to a new item's state does not fire a
            // spurious toggle.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = isChecked
            checkBox.setOnCheckedChangeListener(onCheckedListener)
        }
    }
}
