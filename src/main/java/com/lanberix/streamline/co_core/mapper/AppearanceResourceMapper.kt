/*
 * Wraps a core resource's field ids in the domain resource with repeats removed and first-seen
 * order kept, so [3, 5, 3] becomes [3, 5]; a null list gives an empty list.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceResource as CoAppearanceResource
import com.lanberix.streamline.domain.entity.AppearanceResource as EntityAppearanceResource

object AppearanceResourceMapper {

    fun map(resource: CoAppearanceResource): EntityAppearanceResource =
        EntityAppearanceResource(resource.fieldIds?.distinct() ?: emptyList())
}
