/*
 * Ties an id to a translations pack, which may be null.
 */
package com.lanberix.streamline.domain.entity

data class ModelTranslationsHolder (val id: Int, val translations: ModelTranslationsPack?)
