package com.lanberix.streamline.co_core.field;

/**
 * Kind of option ids of an ENUM field. CFArray stores these constant names, so renaming one stops
 * stored fields from being read.
 */
public enum CFArrayType {
    INT_VALUE,
    STRING_VALUE
}
