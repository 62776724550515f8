package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.view.View
import com.lanberix.streamline.co_core.CustomInstance

/**
 * Fills a record's hot-buttons view; each implementation decides which buttons appear and how.
 */
interface RecordHotButtonsBinder {
    fun bind(record: CustomInstance, hotButtonsView: View)
}
