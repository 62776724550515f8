/*
 * Extends UpdatableAdapter with a trailing progress row that is shown while more items load. The
 * loading flag adds one to the item count and gives the last position the progress view type.
 * onCreateViewHolder and onBindViewHolder send that type to a ProgressViewHolder and every other
 * type to the subclass's item methods.
 */
package com.lanberix.streamline.ui.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessAdapter<T, VH : RecyclerView.ViewHolder> : UpdatableAdapter<T, RecyclerView.ViewHolder>() {
    private var isLoading: Boolean = false
    private val VIEW_TYPE_PROGRESS = 1

    // While loading, a progress item is shown after the last real item
    fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
        if (isLoading) {
            // super.getItemCount() is the real item count, which is also the progress row's
            // position; e.g. 5 items put it at position 5.
            notifyItemInserted(super.getItemCount())
        } else {
            notifyItemRemoved(super.getItemCount())
        }
    }

    override fun getItemCount(): Int {
        return if (isLoading) super.getItemCount() + 1
        else super.getItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        // Subclasses that supply their own view types must keep 1 free, because that type is
        // routed to the progress view.
        return if (isLoading && position >= super.getItemCount()) VIEW_TYPE_PROGRESS
        else super.getItemViewType(position)
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_PROGRESS) {
            ProgressViewHolder(createProgressView(parent.context))
        } else {
            onCreateItemViewHolder(parent, viewType)
        }
    }

    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ProgressViewHolder) {
            @Suppress("UNCHECKED_CAST")
            onBindItemViewHolder(holder as VH, position)
        }
    }

    override fun updateItems(newItems: List<T>) {
        isLoading = false
        super.updateItems(newItems)
    }

    abstract fun createProgressView(context: Context): View

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onBindItemViewHolder(holder: VH, position: Int)
}
