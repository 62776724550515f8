/*
 * Holds a model and id pair as plain non-nullable integers.
 */
package com.lanberix.streamline.co_core.adapter.db

data class OldGlobalReferenceValue(
    val model: Int,
    val id: Int
)
