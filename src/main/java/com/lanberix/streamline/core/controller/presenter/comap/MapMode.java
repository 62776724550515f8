/*
 * Map interaction mode. fromString returns SELECT_LOCATION on a case-insensitive name match and
 * NORMAL for any other text.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

public enum MapMode {
    NORMAL,
    SELECT_LOCATION;

    public static MapMode fromString(String text) {
        if (text.equalsIgnoreCase(SELECT_LOCATION.toString())) {
            return SELECT_LOCATION;
        } else {
            return NORMAL;
        }
    }
}
