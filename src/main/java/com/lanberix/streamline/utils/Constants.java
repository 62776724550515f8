/*
 * Shared empty arrays, so callers can pass one instead of allocating a new empty array.
 */
package com.lanberix.streamline.utils;

public final class Constants {

    public static final String[] ZERO_LENGTH_STRING_ARRAY = new String[0];
    public static final Object[] ZERO_LENGTH_OBJECT_ARRAY = new Object[0];

    private Constants() {
    }
}
