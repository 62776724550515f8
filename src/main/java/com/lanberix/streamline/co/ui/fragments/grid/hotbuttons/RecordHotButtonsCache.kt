package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

/**
 * Stores hot-button lists by record id, with operations to look up, add, replace, remove and clear
 * entries.
 */
interface RecordHotButtonsCache {

    fun exists(recordId: Int): Boolean

    fun add(recordId: Int, hotButtons: List<HotButton>)

    fun get(recordId: Int): List<HotButton>

    fun update(recordId: Int, newValue: List<HotButton>)

    fun remove(recordId: Int)

    fun clear()
}
