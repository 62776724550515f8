@file:JvmName("CustomFillParameterDataKt")

package com.lanberix.streamline.co_core

/**
 * This can be called on a null receiver, and null counts as empty.
 */
fun CustomFillParameterData?.isNullOrEmpty(): Boolean {
    if (this == null)
        return true
    return this.isEmpty()
}
