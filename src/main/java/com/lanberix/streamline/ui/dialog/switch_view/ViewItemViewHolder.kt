/*
 * Binds one ViewItem to a list row. It shows the item's name and, for editable items, appends a
 * suffix string that is styled apart from the name. A row click reports the adapter position to a
 * callback supplied by the adapter, which maps it to an item id.
 */
package com.lanberix.streamline.ui.dialog.switch_view

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.R

class ViewItemViewHolder(itemView: View,
                         private val onItemClickListener: (position: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

    private val title: TextView = itemView.findViewById(R.id.title)

    init {
        itemView.setOnClickListener {
            // adapterPosition is NO_POSITION while the holder is unbound or its item is being
            // removed. Clicks in that state are dropped, so the callback never receives -1.
            if (adapterPosition != RecyclerView.NO_POSITION) onItemClickListener.invoke(adapterPosition)
        }
    }

    fun bind(item: ViewItem, isSelected: Boolean) {
        title.text = getFormattedText(item.name.toString(), item.isEditable)
        // Sets the row's selected state, which state-dependent drawables or colors in the row can
        // react to.
        itemView.isSelected = isSelected
    }

    /**
     * Spans use character offsets. For a name "Main" (length 4) and a suffix of length 7, the name
     * color covers 0 to 4, and the suffix color plus the 0.78 relative size cover 4 to 11. When
     * showSuffix is false, only the first span is set, over the whole text.
     */
    private fun getFormattedText(baseText: String, showSuffix: Boolean): SpannableString {

        val suffix: String = itemView.context.getString(R.string.switch_view_dialog_item__editable)
        val completeText = if (showSuffix) "$baseText$suffix" else baseText
        return SpannableString(completeText).apply {
            setSpan(
                ForegroundColorSpan(Color.parseColor("#616161")),
                0, baseText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            if (showSuffix) {
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#C0C0C0")),
                    baseText.length, completeText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    RelativeSizeSpan(0.78f),
                    baseText.length, completeText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }
}
