package com.lanberix.streamline.co_js.ui_utils

/**
 * Every field is nullable, so any criterion may be absent.
 */
internal data class ReferenceItem(
    val modelAlias: String?,  // Для каких моделей ищутся ссылки
    val modelName: String?,  // На имена каких моделей ссылаются
    val viewAlias: String?,  // Для каких обзоров ссылки ищутся
    val filter: String?  // Описания фильтров
)
