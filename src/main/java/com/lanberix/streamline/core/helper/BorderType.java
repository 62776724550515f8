/*
 * Picks the lower (MIN) or upper (MAX) end of a range.
 */
package com.lanberix.streamline.core.helper;

public enum BorderType {
    MIN, MAX
}
