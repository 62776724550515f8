/*
 * Defines the map drawing actions, each tied to the lowercase text that identifies it.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

/**
 * Draw action types, identified by their lowercase description.
 */
enum class MapDrawAction constructor(val description: String) {
    NEW("new"),

    CHANGE("change"),

    DELETE("delete"),
    HOVER("hover"),

    SELECT("select");

    companion object {
        @JvmStatic
        fun find(description: String?): MapDrawAction? {
            for (action in values()) {
                if (action.description == description) {
                    return action
                }
            }
            return null
        }
    }
}
