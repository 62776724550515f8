/*
 * Holds the adapter's items and replaces them through DiffUtil, giving fine-grained change
 * notifications.
 */
package com.lanberix.streamline.ui.widget

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

abstract class UpdatableAdapter<T, VH: RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    // Subclasses read it as items; Java sees the getter getItems().
    protected val items: MutableList<T> = ArrayList()

    abstract fun compare(item1: T, item2: T): Boolean

    /**
     * Decides whether two items are the same entity; compare decides whether their contents match.
     */
    abstract fun equals(item1: T, item2: T): Boolean

    override fun getItemCount(): Int {
        return items.size
    }

    open fun updateItems(newItems: List<T>) {
        // The diff runs synchronously against the current list before it is cleared, because
        // DiffCallback reads this same list rather than a copy.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(items, newItems, ::equals, ::compare))
        items.clear()
        items.addAll(newItems)
        diffResult.dispatchUpdatesTo(this)
    }
}
