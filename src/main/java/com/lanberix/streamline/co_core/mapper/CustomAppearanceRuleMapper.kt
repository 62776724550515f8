/*
 * Turns one domain AppearanceRule into a new core AppearanceRule by copying its values unchanged;
 * CustomAppearanceMapper calls it for each background colour rule.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule

object CustomAppearanceRuleMapper {
    fun map(appearanceRule: com.lanberix.streamline.domain.entity.AppearanceRule) =
        AppearanceRule().apply {
            id = appearanceRule.id
            nameOnLegend = appearanceRule.nameOnLegend
            filter = appearanceRule.filter
            color = appearanceRule.color
        }
}
