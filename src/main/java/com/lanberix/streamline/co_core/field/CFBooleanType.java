/*
 * Ways a boolean field can be displayed, stored in CFBoolean and serialized by constant name.
 */
package com.lanberix.streamline.co_core.field;

@SuppressWarnings("WeakerAccess")
public enum CFBooleanType {

    CHECKBOX,
    POP_UP
}
