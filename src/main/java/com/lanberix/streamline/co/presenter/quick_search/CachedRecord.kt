/*
 * Immutable snapshot of one record: its id and its cell texts.
 */
package com.lanberix.streamline.co.presenter.quick_search

data class CachedRecord(val recordId: Int, val cells: List<String>)
