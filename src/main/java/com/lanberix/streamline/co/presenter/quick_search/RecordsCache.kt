/*
 * Contract for a cache of CachedRecord values looked up by record id.
 */
package com.lanberix.streamline.co.presenter.quick_search

interface RecordsCache {

    fun exists(recordId: Int): Boolean
    fun get(recordId: Int): CachedRecord?
    fun add(record: CachedRecord)
    fun addAll(records: List<CachedRecord>)
    fun update(record: CachedRecord)
    fun remove(recordId: Int)
    fun clear()

}
