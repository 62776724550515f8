package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

/**
 * Holds hot-button lists in an in-memory map keyed by record id. add and update both overwrite any
 * existing entry. get returns an empty list for an unknown id, so exists is the only way to tell a
 * missing entry from an empty one.
 */
class RecordHotButtonsCacheDefault : RecordHotButtonsCache {

    private val cache = mutableMapOf<Int, List<HotButton>>()

    override fun exists(recordId: Int): Boolean = cache.containsKey(recordId)

    override fun add(recordId: Int, hotButtons: List<HotButton>) {
        cache[recordId] = hotButtons;
    }

    override fun get(recordId: Int): List<HotButton> = cache[recordId] ?: emptyList()

    override fun update(recordId: Int, newValue: List<HotButton>) {
        cache[recordId] = newValue;
    }

    override fun remove(recordId: Int) {
        cache.remove(recordId)
    }

    override fun clear() {
        cache.clear()
    }
}
