@file:JvmName("GeoBoundsHelperKt")

package com.lanberix.streamline.data.record.repository

/**
 * Extension form that delegates to GeoBoundsHelper.isWholeWorld.
 */
fun RecordsGeoBounds.isWholeWorld() =
    GeoBoundsHelper.isWholeWorld(this)
