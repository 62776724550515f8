/*
 * Defines the two sort directions, A_Z and Z_A; SortCondition stores one by its constant name.
 */
package com.lanberix.streamline.co_core.ext;

public enum LayoutSortOrder {

    A_Z,
    Z_A

}
