/*
 * Receives a finished grid button script result along with the server it ran against.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import com.lanberix.streamline.co_core.action.CustomActionExecutionResult

interface HotButtonActionExecutionResultHandler {
    fun handle(server: String, result: CustomActionExecutionResult)
}
