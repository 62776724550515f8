/*
 * Pairs a nullable hash with a nullable list of model translations.
 */
package com.lanberix.streamline.domain.entity

data class ModelTranslationsPack(
    val hash: String?,
    val items: List<ModelTranslation>?
)
