/*
 * Holds a hash string recorded for one server and model id.
 */
package com.lanberix.streamline.data.translation.db

data class TranslationHashEntity(
    val server: String,
    val modelId: Int,
    val hash: String
)
