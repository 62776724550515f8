package com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm

import com.lanberix.streamline.co.presenter.quick_search.RecordItem

interface RecordsRetriever {

    /**
     * Page size, both for server requests and for local windows.
     */
    fun getSyncLimit(): Int

    suspend fun init(server: String, coId: Int, viewId: Int, filter: String)

    /**
     * Returns one page of the view's records matching the query.
     */
    fun getRecordsPart(page: Int, query: String): List<RecordItem>

    fun resetOffset()

    fun clearCache()
}
