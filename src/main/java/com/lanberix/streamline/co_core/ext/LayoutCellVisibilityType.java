/*
 * Defines two constants, FIELD and LABEL, for the kind of a layout cell's visibility.
 */
package com.lanberix.streamline.co_core.ext;

public enum LayoutCellVisibilityType {

    FIELD,
    LABEL;

}
