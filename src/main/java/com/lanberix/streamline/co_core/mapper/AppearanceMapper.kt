package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.domain.entity.AppearanceDefault as EntityAppearanceDefault
import com.lanberix.streamline.domain.entity.AppearanceResource as EntityAppearanceResource
import com.lanberix.streamline.domain.entity.AppearanceResources as EntityAppearanceResources

object AppearanceMapper {

    /**
     * Every nullable source field gets a non-null default here. Missing start or end fields give
     * id 0, strings become empty, and rule or data lists become empty. A missing resource has no
     * field ids, and missing resources become EMPTY.
     */
    fun map(appearance: Appearance): EntityAppearanceDefault {
        return EntityAppearanceDefault(
            id = appearance.id,
            type = appearance.type.toDomain(),
            startAtFieldId = appearance.startAtField?.id ?: 0,
            endAtFieldId = appearance.endAtField?.id ?: 0,
            backgroundColorRules = appearance.backgroundColorRules?.mapNotNull {
                AppearanceRuleMapper.map(it)
            } ?: emptyList(),
            defaultBackgroundColor = appearance.defaultBackgroundColor ?: "",
            resource = appearance.appearanceResource?.toDomain() ?: EntityAppearanceResource(
                emptyList()
            ),
            script = appearance.script ?: "",
            textRules = appearance.textRules?.mapNotNull {
                AppearanceTextRuleMapper.map(it)
            } ?: emptyList(),
            options = appearance.options ?: "",
            data = appearance.data?.mapNotNull { AppearanceDataMapper.map(it) } ?: emptyList(),
            resources = appearance.resources?.toDomain() ?: EntityAppearanceResources.EMPTY,
        )
    }

}
