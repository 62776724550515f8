/*
 * Narrows a list of record items to those matching a text query.
 */
package com.lanberix.streamline.co.presenter.quick_search

interface SearchProvider {

    fun <T : RecordItem> filterByQuery(records: List<T>, query: String): List<T>
    fun clear()

}
