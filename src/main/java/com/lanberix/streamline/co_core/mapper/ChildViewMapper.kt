/*
 * Turns CustomChildView entries into ModelChildView entities by copying the object id and alias,
 * the view id and alias, and the order.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomChildView
import com.lanberix.streamline.domain.entity.ModelChildView

object ChildViewMapper {
    fun map(customChildView: CustomChildView): ModelChildView {
        return ModelChildView(
            customChildView.coID,
            customChildView.coAlias,
            customChildView.viewId,
            customChildView.viewAlias,
            customChildView.order
        )
    }

    fun map(childViews: List<CustomChildView>?): List<ModelChildView> {
        // A null list yields an empty list, so callers never receive null.
        return childViews?.map { ChildViewMapper.map(it) } ?: listOf()
    }
}
