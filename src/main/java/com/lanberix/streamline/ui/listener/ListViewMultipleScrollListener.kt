/*
 * Lets several scroll listeners share one list view. This class is set as the view's single
 * listener and forwards every event to the listeners held in its observer. Add, remove and clear
 * change that set directly, so they take effect from the next event.
 */
package com.lanberix.streamline.ui.listener

import android.widget.AbsListView

class ListViewMultipleScrollListener : AbsListView.OnScrollListener {

    private val scrollObserver = ListViewScrollObserver()

    fun addScrollListener(listener: AbsListView.OnScrollListener) {
        this.scrollObserver.add(listener)
    }

    fun removeScrollListener(listener: AbsListView.OnScrollListener) {
        this.scrollObserver.remove(listener)
    }

    fun clearListeners() {
        this.scrollObserver.clear()
    }

    override fun onScrollStateChanged(listView: AbsListView?, scrollState: Int) {
        // Events without a view are dropped here, so forwarded listeners only ever receive a
        // non-null view.
        if (listView == null) return
        scrollObserver.onScrollStateChanged(
            listView = listView,
            scrollState = scrollState
        )
    }

    override fun onScroll(
        listView: AbsListView?,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        if (listView == null) return

        scrollObserver.onScroll(
            listView = listView,
            firstVisibleItem = firstVisibleItem,
            visibleItemCount = visibleItemCount,
            totalItemCount = totalItemCount
        )
    }
}
