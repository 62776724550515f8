package com.lanberix.streamline.ui.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page ([onLoadMore]) when a scroll down brings the last item within
 * [visibleThreshold] items of the end. No new request is made while [setLoading] says a page is
 * being loaded.
 */
abstract class RecyclerViewEndlessScrollListener(
    private val visibleThreshold: Int
) : RecyclerView.OnScrollListener() {

    private var loading = false

    abstract fun onLoadMore()

    fun setLoading(isLoading: Boolean) {
        loading = isLoading
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy <= 0 || loading) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val totalItemCount = layoutManager.itemCount
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        if (lastVisibleItem + visibleThreshold >= totalItemCount) {
            loading = true
            onLoadMore()
        }
    }
}
