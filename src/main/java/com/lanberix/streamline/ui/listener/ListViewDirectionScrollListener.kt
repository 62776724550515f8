package com.lanberix.streamline.ui.listener

import android.widget.AbsListView

/**
 * Reports the direction a list is scrolled in: [onDownScrolling] when the content moves on to
 * later items, [onUpScrolling] when it goes back to earlier ones.
 */
abstract class ListViewDirectionScrollListener : AbsListView.OnScrollListener {

    private var lastFirstVisibleItem = 0
    private var lastTop = 0

    open fun onDownScrolling() {}

    open fun onUpScrolling() {}

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val top = view?.getChildAt(0)?.top ?: 0
        when {
            firstVisibleItem > lastFirstVisibleItem -> onDownScrolling()
            firstVisibleItem < lastFirstVisibleItem -> onUpScrolling()
            top < lastTop -> onDownScrolling()
            top > lastTop -> onUpScrolling()
        }
        lastFirstVisibleItem = firstVisibleItem
        lastTop = top
    }
}
