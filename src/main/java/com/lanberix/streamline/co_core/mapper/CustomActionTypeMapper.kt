/*
 * Translates action types in both directions between the core CustomActionType and the domain
 * ActionType, using two map overloads picked by argument type. Nine values pair up one to one.
 * Anything else on either side becomes UNDEFINED, so a constant added to one enum but not listed
 * here is silently downgraded.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.action.CustomActionType
import com.lanberix.streamline.domain.entity.ActionType

object CustomActionTypeMapper {

    /**
     * Any core value outside the nine listed, UNDEFINED included, falls into else and yields
     * ActionType.UNDEFINED.
     */
    fun map(customViewType: CustomActionType) = when (customViewType) {
        CustomActionType.FORM_CONTEXT_MENU -> ActionType.FORM_CONTEXT_MENU
        CustomActionType.FORM_BUTTON -> ActionType.FORM_BUTTON
        CustomActionType.VIEW_CONTEXT_MENU -> ActionType.VIEW_CONTEXT_MENU
        CustomActionType.VIEW_BUTTON -> ActionType.VIEW_BUTTON
        CustomActionType.FIELD_RELATED -> ActionType.FIELD_RELATED
        CustomActionType.MAP_BUTTON -> ActionType.MAP_BUTTON
        CustomActionType.MAP_ITEM -> ActionType.MAP_ITEM
        CustomActionType.MAP_CONTEXT_ITEM -> ActionType.MAP_CONTEXT_ITEM
        CustomActionType.CALENDAR_ACTION -> ActionType.CALENDAR_ACTION
        else -> ActionType.UNDEFINED
    }

    /**
     * Mirror of the overload above; keep both lists in step so that a round trip returns the
     * starting value.
     */
    fun map(type: ActionType) = when (type) {
        ActionType.FORM_CONTEXT_MENU -> CustomActionType.FORM_CONTEXT_MENU
        ActionType.FORM_BUTTON -> CustomActionType.FORM_BUTTON
        ActionType.VIEW_CONTEXT_MENU -> CustomActionType.VIEW_CONTEXT_MENU
        ActionType.VIEW_BUTTON -> CustomActionType.VIEW_BUTTON
        ActionType.FIELD_RELATED -> CustomActionType.FIELD_RELATED
        ActionType.MAP_BUTTON -> CustomActionType.MAP_BUTTON
        ActionType.MAP_ITEM -> CustomActionType.MAP_ITEM
        ActionType.MAP_CONTEXT_ITEM -> CustomActionType.MAP_CONTEXT_ITEM
        ActionType.CALENDAR_ACTION -> CustomActionType.CALENDAR_ACTION
        else -> CustomActionType.UNDEFINED
    }
}
