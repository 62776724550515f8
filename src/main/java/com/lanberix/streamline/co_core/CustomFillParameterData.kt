/*
 * Wraps a list of parameter-fill attributes.
 */
package com.lanberix.streamline.co_core

import java.io.Serializable

data class CustomFillParameterData(
    val attributes: List<CustomFillParameterDataAttribute>
): Serializable {
    fun isEmpty(): Boolean {
        return attributes.isEmpty()
    }
}

/**
 * Null counts as empty, so callers need no separate null check.
 */
fun CustomFillParameterData?.isNullOrEmpty(): Boolean {
    if (this == null)
        return true
    return this.isEmpty()
}
