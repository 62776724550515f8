/*
 * Enumerates the kinds of flex value that subclasses such as FlexText or FlexTime report from
 * getType.
 */
package com.lanberix.streamline.core.model.flex;

import java.io.Serializable;

/**
 * Flex type
 *
 */
public enum FlexType  implements Serializable {
    UNKNOWN,
    CHECK,
    TEXT,
    NUMERIC,
    DATE,
    TIME,
    ENUM,
    MEDIA,
    SET,
    INVENTORY,
    ASSIGN,
    PRIORITY,
    STATUS,
    COMMENTS,
    SUBSYSTEM,
    RANGE,
    PHOTO,
    TEMPLATE,
    INVENTORY_ENUM
}
