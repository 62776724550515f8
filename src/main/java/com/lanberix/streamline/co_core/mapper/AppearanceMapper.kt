package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.co_core.ext.appearance.AppearanceResources
import com.lanberix.streamline.co_core.ext.appearance.AppearanceType
import com.lanberix.streamline.co_core.ext.appearance.AppearanceDataTile as CoAppearanceDataTile
import com.lanberix.streamline.co_core.ext.appearance.AppearanceResource as CoAppearanceResource
import com.lanberix.streamline.co_core.ext.appearance.TileProps as CoTileProps
import com.lanberix.streamline.co_core.ext.appearance.TilePropsItem as CoTilePropsItem
import com.lanberix.streamline.domain.entity.AppearanceDataTile as EntityAppearanceDataTile
import com.lanberix.streamline.domain.entity.AppearanceDefault as EntityAppearanceDefault
import com.lanberix.streamline.domain.entity.AppearanceResource as EntityAppearanceResource
import com.lanberix.streamline.domain.entity.AppearanceResources as EntityAppearanceResources
import com.lanberix.streamline.domain.entity.AppearanceType as EntityAppearanceType
import com.lanberix.streamline.domain.entity.TileProps as EntityTileProps
import com.lanberix.streamline.domain.entity.TilePropsItem as EntityTilePropsItem

object AppearanceMapper {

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

/**
 * Each extension only forwards to the matching mapper object; map above and the other mappers call
 * these instead of the objects directly.
 */
fun Appearance.toDomain(): EntityAppearanceDefault = AppearanceMapper.map(this)

fun AppearanceType.toDomain(): EntityAppearanceType = AppearanceTypeMapper.map(this)

fun CoAppearanceResource.toDomain(): EntityAppearanceResource =
    AppearanceResourceMapper.map(this)

fun CoAppearanceDataTile.toDomain(): EntityAppearanceDataTile =
    AppearanceDataTileMapper.map(this)

fun CoTileProps.toDomain(): EntityTileProps = TilePropsMapper.map(this)

fun CoTilePropsItem.toDomain(): EntityTilePropsItem = TilePropsItemMapper.map(this)

fun AppearanceResources.toDomain(): EntityAppearanceResources =
    AppearanceResourcesMapper.map(this)
