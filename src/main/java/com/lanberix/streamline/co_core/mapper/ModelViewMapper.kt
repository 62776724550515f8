/*
 * Builds a domain ModelViewDefault from a core CustomView and passes the type, the filter and the
 * child views through their own mappers.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.domain.entity.ModelViewDefault

object ModelViewMapper {

    /**
     * The arguments are positional, so their order must match the ModelViewDefault constructor; a
     * null name, server, report alias, visibility rule or condition script becomes an empty
     * string.
     */
    fun map(customView: CustomView): ModelViewDefault = ModelViewDefault(
        customView.id,
        customView.coID,
        customView.alias,
        customView.name ?: "",
        ModelViewTypeMapper.mapNullable(customView.type),
        customView.appearance,
        ViewFilterMapper.mapNullable(customView.filter),
        ChildViewMapper.map(customView.childViews),
        customView.server ?: "",
        customView.reportAlias ?: "",
        customView.visibilityRule ?: "",
        customView.isVisible,
        customView.conditionScript ?: ""
    )
}

fun CustomView.toDomain(): ModelViewDefault {
    return ModelViewMapper.map(this)
}
