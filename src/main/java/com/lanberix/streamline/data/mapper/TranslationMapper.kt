package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.TypeConverter
import com.lanberix.streamline.data.translation.db.TranslationEntity
import com.lanberix.streamline.domain.entity.Translation

/**
 * The stored value is the JSON of the locale -> text map written by the repository.
 */
fun TranslationEntity.toDomain(): Translation =
    Translation(server, modelId, name, TypeConverter.fromString<HashMap<String, String>>(value) ?: HashMap())
