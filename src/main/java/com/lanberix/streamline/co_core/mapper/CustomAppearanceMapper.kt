/*
 * Converts a domain AppearanceDefault into a core Appearance by copying plain fields and handing
 * each nested piece to its own mapper object. The toCore extension functions at the bottom are
 * thin wrappers over those mappers, so call sites and the mappers themselves can chain
 * conversions.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.domain.entity.AppearanceDefault

object CustomAppearanceMapper {
    fun map(appearance: AppearanceDefault): Appearance {
        return Appearance().apply {
            id = appearance.id
            type = appearance.type.toCore()
            // Each converted list is copied into a new ArrayList, and element order follows the
            // source list.
            backgroundColorRules = ArrayList(appearance.backgroundColorRules
                .map { CustomAppearanceRuleMapper.map(it) })
            defaultBackgroundColor = appearance.defaultBackgroundColor
            script = appearance.script
            textRules = ArrayList(appearance.textRules
                .map { CustomAppearanceTextRuleMapper.map(it) })
            options = appearance.options
            data = ArrayList(appearance.data
                .map { CustomAppearanceDataMapper.map(it) })
            resources = appearance.resources.toCore()
        }
    }
}

/**
 * These are only convenience entry points: each forwards to one mapper's map, so changing a
 * mapping means editing that mapper, not these lines.
 */
fun AppearanceDefault.toCore() = CustomAppearanceMapper.map(this)
fun com.lanberix.streamline.domain.entity.AppearanceType.toCore() = CustomAppearanceTypeMapper.map(this)
fun com.lanberix.streamline.domain.entity.AppearanceRule.toCore() = CustomAppearanceRuleMapper.map(this)
fun com.lanberix.streamline.domain.entity.AppearanceDataTile.toCore() = CustomAppearanceDataTileMapper.map(this)
fun com.lanberix.streamline.domain.entity.TileProps.toCore() = CoreTilePropsMapper.map(this)
fun com.lanberix.streamline.domain.entity.TilePropsItem.toCore() = CustomTilePropsItemMapper.map(this)
fun com.lanberix.streamline.domain.entity.AppearanceResources.toCore() = CustomAppearanceResourcesMapper.map(this)
