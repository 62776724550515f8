/*
 * Copies a ModelDefault's identity, naming, ordering, visibility and script properties onto a new
 * CustomObject, with an extension function that delegates to this mapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.domain.entity.ModelDefault

object CustomObjectMapper {

    fun map(model: ModelDefault): CustomObject {
        return CustomObject().apply {
            server = model.server
            id = model.id
            hash = model.hash
            name = model.name
            setImage(model.image)
            plural = model.pluralName
            singular = model.singularName
            jsVisibilityRule = model.jsVisibilityRule
            accessScript = model.accessScript
            alias = model.alias
            order = model.order
            isSystem = model.isSystem
            // The model's field list is mapped through CFieldMapper before it is handed to
            // setFields; the image likewise goes through setImage rather than a plain assignment.
            setFields(CFieldMapper.fromList(model.fields))
        }
    }

}

fun ModelDefault.toCustomObject(): CustomObject {
    return CustomObjectMapper.map(this)
}
