/*
 * Header holders pass each click on their item view to listeners kept by an OnGroupClickObserver,
 * along with the holder's current adapter position; ExpandableAdapter adds one such listener per
 * header that expands or collapses that group.
 */
package com.lanberix.streamline.ui.adapter.expandable

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Custom ViewHolder for group headers
 * */
abstract class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val onGroupClickObserver = OnGroupClickObserver()

    init {
        // The position is read when the click happens, not when the holder is bound, so it follows
        // rows inserted or removed since.
        itemView.setOnClickListener {
            onGroupClickObserver.also { observer ->
                observer.notifyListeners(adapterPosition)
            }
        }
    }

    fun addOnClickListener(listener: (Int) -> Unit) {
        addOnClickListener(object : OnGroupClickListener {
            override fun onGroupClick(adapterPosition: Int) {
                listener(adapterPosition)
            }
        })
    }

    fun addOnClickListener(listener: OnGroupClickListener) {
        onGroupClickObserver.addListener(listener)
    }
}
