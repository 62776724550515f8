/*
 * Single-method transformation that maps a value of T to R.
 */
package com.lanberix.common.utils.apache

public interface Function<T, R> {
    public fun apply(t: T): R
}
