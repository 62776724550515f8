/*
 * Supplies an array of ViewItem to a RecyclerView and turns row clicks into item ids. The row
 * whose item id equals selectedId is bound as selected. updateItems replaces both the array and
 * the selected id, and getItemCount and binding read that array directly.
 */
package com.lanberix.streamline.ui.dialog.switch_view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.R
import com.lanberix.streamline.extensions.inflate

class ViewsAdapter : RecyclerView.Adapter<ViewItemViewHolder> () {

    private var onItemClickListener: ((viewId: Int) -> Unit)? = null
    private var items: Array<ViewItem> = emptyArray()
    /**
     * The default -1 marks a row as selected only if an item's id is -1.
     */
    private var selectedId: Int = -1

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(android.R.id.text1)
    }

    fun updateItems(items: Array<ViewItem>, selectedId: Int) {
        this.items = items
        this.selectedId = selectedId
    }

    fun setOnItemClickListener(listener: (viewId: Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewItemViewHolder =
        ViewItemViewHolder(
            parent.inflate(R.layout.switch_view_dialog_item),
        ) { position ->
            onItemClickListener?.invoke(items[position].id)
        }

    override fun onBindViewHolder(holder: ViewItemViewHolder, position: Int): Unit =
        holder.bind(items[position], isSelected = items[position].id == selectedId)

    override fun getItemCount(): Int = items.size
}
