/*
 * Lists the kinds of flex object and maps a name to a kind case-insensitively, with UNKNOWN for
 * any other name.
 */
package com.lanberix.streamline.core.model.flex;

import java.io.Serializable;

public enum FlexObjectType implements Serializable {
    UNKNOWN,
    LOOSE_ITEM,
    PARENT,
    CHILD,
    PART;

    public static FlexObjectType getType(String type) {
        // A null type throws NullPointerException, and toLowerCase uses the default locale.
        if (type.toLowerCase().equals("loose_item"))
            return LOOSE_ITEM;
        else
        if (type.toLowerCase().equals("parent"))
            return PARENT;
        else
        if (type.toLowerCase().equals("child"))
            return CHILD;
        else
        if (type.toLowerCase().equals("part"))
            return PART;
        return UNKNOWN;
    }
}
