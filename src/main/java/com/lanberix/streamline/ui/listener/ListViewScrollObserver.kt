/*
 * Keeps a set of scroll listeners and passes each incoming scroll event to every one of them.
 */
package com.lanberix.streamline.ui.listener

import android.widget.AbsListView

class ListViewScrollObserver {

    /**
     * Being a set, adding the same listener twice still delivers each event to it once;
     * mutableSetOf keeps insertion order, so listeners are called in the order added.
     */
    private val listeners = mutableSetOf<AbsListView.OnScrollListener>()

    fun add(listener: AbsListView.OnScrollListener) {
        listeners.add(element = listener)
    }

    fun remove(listener: AbsListView.OnScrollListener) {
        listeners.remove(element = listener)
    }

    fun clear() {
        listeners.clear()
    }

    fun onScrollStateChanged(listView: AbsListView?, scrollState: Int) {
        for (listener in listeners) {
            listener.onScrollStateChanged(listView, scrollState)
        }
    }

    fun onScroll(
        listView: AbsListView?,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        for (listener in listeners) {
            listener.onScroll(listView, firstVisibleItem, visibleItemCount, totalItemCount)
        }
    }
}
