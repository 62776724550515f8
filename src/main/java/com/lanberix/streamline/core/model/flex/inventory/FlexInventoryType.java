/*
 * The two kinds of inventory entry: a slot or a unit.
 */
package com.lanberix.streamline.core.model.flex.inventory;

import java.io.Serializable;

public enum FlexInventoryType implements Serializable {
    SLOT,
    UNIT
}
