/*
 * Enumerates action kinds across forms, views, fields, maps and calendars, plus UNDEFINED.
 */
package com.lanberix.streamline.domain.entity

enum class ActionType {
    FORM_CONTEXT_MENU,
    FORM_BUTTON,
    VIEW_CONTEXT_MENU,
    VIEW_BUTTON,
    FIELD_RELATED,
    MAP_BUTTON,
    MAP_ITEM,
    MAP_CONTEXT_ITEM,
    CALENDAR_ACTION,
    UNDEFINED
}
