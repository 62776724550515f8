package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.view.View
import com.lanberix.streamline.co_core.CustomInstance

/**
 * Binder that does nothing, leaving the view's visibility and contents as they were.
 */
object RecordHotButtonsBinderNull : RecordHotButtonsBinder {
    override fun bind(record: CustomInstance, hotButtonsView: View) {
    }
}
