/*
 * Keeps records in memory in a map keyed by recordId. add and update both overwrite, so a
 * duplicate id keeps the last record stored.
 */
package com.lanberix.streamline.co.presenter.quick_search

class RecordsCacheImpl : RecordsCache {

    private val cache = mutableMapOf<Int, CachedRecord>()

    override fun exists(recordId: Int): Boolean {
        return cache.containsKey(recordId)
    }

    override fun get(recordId: Int): CachedRecord? {
        return cache[recordId]
    }

    override fun add(record: CachedRecord) {
        cache[record.recordId] = record
    }

    override fun addAll(records: List<CachedRecord>) {
        // Records are stored in list order, so the later of two records with the same id wins.
        records.forEach { add(it) }
    }

    override fun update(record: CachedRecord) {
        cache[record.recordId] = record
    }

    override fun remove(recordId: Int) {
        cache.remove(recordId)
    }

    override fun clear() {
        cache.clear()
    }
}
