/*
 * Turns each Destination variant into one CONavigationHelper call. Form passes its server, model
 * and record ids directly. Grid and Map pack modelId, viewId and conditions into a new
 * CustomActionExecutionResult. Calendar passes its ids to the CO2 calendar call, and None does
 * nothing.
 */
package com.lanberix.streamline.navigation

import com.lanberix.streamline.co.utils.CONavigationHelper
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.domain.navigation.Destination
import com.lanberix.streamline.domain.navigation.UINavigator

class UINavigatorDefault : UINavigator {
    override fun navigate(destination: Destination) {
        when (destination) {
            is Destination.Form   -> navigateToForm(destination)
            is Destination.Grid   -> navigateToGrid(destination)
            is Destination.Map    -> navigateToMap(destination)
            is Destination.Calendar -> navigateToCalendar(destination)
            Destination.None -> {}
        }
    }

    private fun navigateToForm(dest: Destination.Form) {
        CONavigationHelper.navigateToForm(dest.server, dest.modelId, dest.recordId)
    }

    private fun navigateToGrid(dest: Destination.Grid) {
        // Only coID, viewID and conditions are set, and every other field of the result keeps its
        // default.
        val result = CustomActionExecutionResult()
        result.coID  = dest.modelId
        result.viewID = dest.viewId
        result.conditions = dest.conditions
        CONavigationHelper.navigateToView(dest.server, result)
    }

    private fun navigateToMap(dest: Destination.Map) {
        val result = CustomActionExecutionResult()
        result.coID   = dest.modelId
        result.viewID = dest.viewId
        result.conditions = dest.conditions
        CONavigationHelper.navigateToMap(dest.server, result)
    }

    private fun navigateToCalendar(dest: Destination.Calendar) {
        // Calendar goes through the CO2 calendar call with plain ids instead of an action result.
        CONavigationHelper.navigateToCalendarCO2(dest.server, dest.modelId, dest.viewId)
    }
}
