package com.lanberix.streamline.co_js.ui_utils

// Callbacks for record list picker.
interface OnRecordSelectedListener {
    
    /**
     * Receives the object, record and view ids of the chosen record.
     */
    fun onSelected(coId: Int, recordId: Int, viewId: Int)

    /**
     * Called when the picker closes without a selection.
     */
    fun onCancel()

}
