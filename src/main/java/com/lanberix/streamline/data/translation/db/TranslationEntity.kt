/*
 * Holds one named translated value for a model on a server.
 */
package com.lanberix.streamline.data.translation.db

data class TranslationEntity(
    val server: String,
    val modelId: Int,
    val name: String,
    val value: String
)
