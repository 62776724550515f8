/*
 * Lists every supported field kind, with UNKNOWN as the catch-all. contains reports whether a
 * string names one of the constants, ignoring case, and returns false for null or empty input.
 */
package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import java.util.Locale;

public enum CFType {
    AUTONUMBER,
    TEXT,
    BOOLEAN,
    DATETIME,
    FLOAT,
    INTEGER,
    ENUM,
    REFERENCE,
    GLOBAL_REFERENCE,
    REFERENCE_TO_LIST,
    JOURNAL,
    PRIMARY_KEY,
    FILE,
    CONNECTOR_GRAPH,
    DATA_TEMPLATE,
    DATA_VISUAL,
    GEOJSON,
    SIGNATURE,
    FORMATTED_TEXT,
    COLOR,
    FA_ICON,
    GEO_POINT,
    GEO_LINE_STRING,
    GEO_POLYGON,
    GEO_GEOMETRY,
    CONDITION,
    UNKNOWN;

    public static boolean contains(final String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        for (final CFType c : values()) {
            // Uppercasing with Locale.ROOT keeps the comparison independent of the device locale,
            // so "reference_to_list" matches REFERENCE_TO_LIST.
            if (c.name().equals(value.toUpperCase(Locale.ROOT))) {
                return true;
            }
        }

        return false;
    }
}
