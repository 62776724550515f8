/*
 * Adapts two item lists and two comparison lambdas to DiffUtil.Callback, so DiffUtil can work out
 * the insertions, removals, moves and changes between the lists.
 */
package com.lanberix.streamline.ui.widget

import androidx.recyclerview.widget.DiffUtil

internal class DiffCallback<T>(
        private val oldItems: List<T>,
        private val newItems: List<T>,
        private val equalsCompare: T.(T) -> Boolean,
        private val contentsCompare: T.(T) -> Boolean) : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // The old item is the receiver and the new item the argument; DiffUtil supplies positions
        // within each list's size.
        return oldItems[oldItemPosition].equalsCompare(newItems[newItemPosition])
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].contentsCompare(newItems[newItemPosition])
    }

    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }
}
