package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import com.lanberix.streamline.co_core.CustomInstance

/**
 * Builds the list of hot buttons offered for a given record.
 */
interface RecordHotButtonsCreator {
    fun create(record: CustomInstance): List<HotButton>
}
