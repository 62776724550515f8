/*
 * Precision kinds a float field can declare, stored in CFFloat.subType and serialized by constant
 * name.
 */
package com.lanberix.streamline.co_core.field;

public enum CFFloatType {

    DECIMAL,
    SINGLE,
    DOUBLE
}
