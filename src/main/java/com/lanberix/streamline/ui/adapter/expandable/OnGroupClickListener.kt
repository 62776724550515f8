package com.lanberix.streamline.ui.adapter.expandable

/**
 * Single method interface that is called when click events happen on group elements.
 */
interface OnGroupClickListener {
    // List element callback for when a header is clicked
    fun onGroupClick(adapterPosition: Int)
}
