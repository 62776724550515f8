/*
 * Lets a host react when the popup form asks to close, or when a custom action has run.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.co_core.action.CustomActionExecutionResult

/**
 * Receives events from PopupFormFragment.
 */
interface PopupFormCallback {
    fun onNavigateBack()

    fun onCustomActionExecuted(result: CustomActionExecutionResult)
}
