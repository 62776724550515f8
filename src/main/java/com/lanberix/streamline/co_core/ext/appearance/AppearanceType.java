/*
 * Lists the kinds of appearance stored in Appearance.type, where UNKNOWN is the default value.
 */
package com.lanberix.streamline.co_core.ext.appearance;

public enum AppearanceType {

    UNKNOWN,
    MAP,
    CALENDAR,
    CALENDAR_CO2,
    GRID,

}
