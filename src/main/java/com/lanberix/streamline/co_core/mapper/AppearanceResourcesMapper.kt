/*
 * Copies model, filter, limit and title from the core resources into the domain entity in that
 * constructor order, with no defaults or checks.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceResources
import com.lanberix.streamline.domain.entity.AppearanceResources as EntityAppearanceResources

object AppearanceResourcesMapper {

    fun map(resources: AppearanceResources): EntityAppearanceResources {
        return EntityAppearanceResources(resources.model, resources.filter, resources.limit, resources.title)

    }
}
