/*
 * Kinds of attribute, each with a lower-case name that serves as its text form in streams and
 * JSON.
 */
package com.lanberix.streamline.core.model.flex.attrib;

import java.io.Serializable;

public enum FlexAttributeType implements Serializable {

    NA("not_applicable"),
    COMMENT("comment"),
    PHOTO("photo"),
    AUDIO("audio"),
    VIDEO("video"),
    LOCATION("location"),
    TIME("time"),
    WRONG_LOCATION("wrong_location"),
    FILL_ORDER("fill_order"),
    UNKNOWN("unknown");

    private String name;

    FlexAttributeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches names case-insensitively, so "PHOTO" gives PHOTO; null or unknown text gives UNKNOWN
     * rather than throwing.
     */
    public static FlexAttributeType convert(String name){
        for (FlexAttributeType flexAttributeType: FlexAttributeType.values()) {
            if (flexAttributeType.getName().equalsIgnoreCase(name)) {
                return flexAttributeType;
            }
        }
        return FlexAttributeType.UNKNOWN;
    }
}
