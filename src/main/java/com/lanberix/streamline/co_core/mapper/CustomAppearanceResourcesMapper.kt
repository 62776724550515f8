/*
 * Copies filter, model, limit and title from a domain AppearanceResources onto a newly built core
 * AppearanceResources, with no conversion.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceResources

object CustomAppearanceResourcesMapper {
    fun map(resources: com.lanberix.streamline.domain.entity.AppearanceResources) = AppearanceResources().apply {
        filter = resources.filter
        model = resources.model
        limit = resources.limit
        title = resources.title
    }
}
