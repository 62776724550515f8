/*
 * Callbacks from the embedded page UI to its owner for load errors, HTTP errors and refresh
 * requests.
 */
package com.lanberix.streamline.ui.fragments.embedded_page

interface EmbeddedPageUIListener {
    fun onUrlLoadError(code: Int, description: CharSequence)
    fun onPageHttpError(
        method: String,
        url: String,
        statusCode: Int,
        isForMainFrame: Boolean
    )
    fun onRefresh()
}
