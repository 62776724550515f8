package com.lanberix.streamline.co_js.utils

/**
 * Returns the value paired with the option the user picked.
 */
interface OpenListDialogDelegate {
    /**
     * @param title the dialog's title
     * @param subtitle the dialog's subtitle
     * @param optionsMap a map whose keys are the options to select, and whose values are the values to return
     */
    fun showDialog(title: String, subtitle: String?, optionsMap : Map<String, Any>): Any
}
