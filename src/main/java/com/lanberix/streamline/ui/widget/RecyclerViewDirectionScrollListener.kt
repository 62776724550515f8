package com.lanberix.streamline.ui.widget

import androidx.recyclerview.widget.RecyclerView

/**
 * Reports the direction a list is scrolled in: [onDownScrolling] when the content moves on to
 * later items (dy > 0), [onUpScrolling] when it goes back.
 */
abstract class RecyclerViewDirectionScrollListener : RecyclerView.OnScrollListener() {

    open fun onDownScrolling() {}

    open fun onUpScrolling() {}

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy > 0) onDownScrolling() else if (dy < 0) onUpScrolling()
    }
}
