/*
 * Single-method callback that consumes a value and returns nothing.
 */
package com.lanberix.common.utils.apache

public interface Action<T> {
    public fun run(t: T)
}
