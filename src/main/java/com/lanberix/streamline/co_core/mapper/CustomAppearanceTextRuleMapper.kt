/*
 * Copies a domain AppearanceTextRule, including its colour, alignment and bold or italic styling,
 * into a new core AppearanceTextRule; CustomAppearanceMapper applies it to each text rule.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceTextRule

object CustomAppearanceTextRuleMapper {
    fun map(textRule: com.lanberix.streamline.domain.entity.AppearanceTextRule) = AppearanceTextRule().apply {
        id = textRule.id
        textColor = textRule.textColor
        textAlign = textRule.textAlign
        bold = textRule.bold
        italic = textRule.italic
        rowText = textRule.rowText
    }
}
