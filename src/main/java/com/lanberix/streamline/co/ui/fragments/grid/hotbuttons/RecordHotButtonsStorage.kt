/*
 * Contract for getting a record's hot buttons, with per-record invalidation and clearing.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import com.lanberix.streamline.co_core.CustomInstance

interface RecordHotButtonsStorage {
    fun get(record: CustomInstance): List<HotButton>
    fun invalidate(record: CustomInstance)
    fun clear();
}
