/*
 * Lists the kinds of model view, one of which is UNKNOWN.
 */
package com.lanberix.streamline.domain.entity

enum class ModelViewType {
    UNKNOWN,
    CLIENT,
    NOTIFICATION_PANEL,
    MAP,
    CALENDAR,
    CO_REPORT,
    MAP_CO2,
    CARD
}
