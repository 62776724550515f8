/*
 * Lists five appearance kinds; UNKNOWN is the first constant, ordinal zero.
 */
package com.lanberix.streamline.domain.entity

enum class AppearanceType {
    UNKNOWN,
    MAP,
    CALENDAR,
    CALENDAR_CO2,
    GRID,
}
