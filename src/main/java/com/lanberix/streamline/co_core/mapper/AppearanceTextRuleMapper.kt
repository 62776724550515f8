/*
 * Converts one text styling rule to the domain form by position.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceTextRule
import com.lanberix.streamline.domain.entity.AppearanceTextRule as EntityAppearanceTextRule

object AppearanceTextRuleMapper {

    fun map(coreRule: AppearanceTextRule): EntityAppearanceTextRule {
        // Null text colour, alignment and row text become empty strings, while id, bold and italic
        // pass through unchanged.
        return EntityAppearanceTextRule(
            coreRule.id,
            coreRule.textColor ?: "",
            coreRule.textAlign ?: "",
            coreRule.bold,
            coreRule.italic,
            coreRule.rowText ?: ""
        )
    }

}
