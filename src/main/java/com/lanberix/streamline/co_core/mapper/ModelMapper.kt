package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.domain.entity.ModelDefault

import kotlin.jvm.JvmStatic

object ModelMapper {

    /**
     * JvmStatic exposes these methods as static methods to Java callers, so they need no INSTANCE
     * reference.
     */
    @JvmStatic
    fun fromList(from: List<CustomObject>): List<ModelDefault> {
        return from.map { fromCustomObject(it) }
    }

    @JvmStatic
    fun fromCustomObject(from: CustomObject): ModelDefault {
        return ModelDefault(
            id = from.id,
            name = from.name,
            pluralName = from.plural,
            fields = from.makeFieldsList().map { it.toDomain() },
            server = from.server,
            alias = from.alias,
            hash = from.hash,
            singularName = from.singular,
            image = from.iconURL,
            jsVisibilityRule = from.jsVisibilityRule,
            accessScript = from.accessScript,
            order = from.order,
            isSystem = from.isSystem,
        )
    }
}

fun CustomObject.toModel(): ModelDefault {
    return ModelMapper.fromCustomObject(this)
}
