/*
 * Copies a colour rule's id, legend name, filter and colour into the domain rule by position,
 * without changing or checking any value.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule
import com.lanberix.streamline.domain.entity.AppearanceRule as EntityAppearanceRule

object AppearanceRuleMapper {

    fun map(coreRule: AppearanceRule): EntityAppearanceRule {
        return EntityAppearanceRule(coreRule.id, coreRule.nameOnLegend, coreRule.filter, coreRule.color)
    }

}
