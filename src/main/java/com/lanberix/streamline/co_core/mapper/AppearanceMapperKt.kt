@file:JvmName("AppearanceMapperKt")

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

fun Appearance.toDomain(): EntityAppearanceDefault = AppearanceMapper.map(this)

fun AppearanceType.toDomain(): EntityAppearanceType = AppearanceTypeMapper.map(this)

/**
 * The co_core and domain types share names, so the import aliases keep each receiver and return
 * type apart.
 */
fun CoAppearanceResource.toDomain(): EntityAppearanceResource =
    AppearanceResourceMapper.map(this)

fun CoAppearanceDataTile.toDomain(): EntityAppearanceDataTile =
    AppearanceDataTileMapper.map(this)

fun CoTileProps.toDomain(): EntityTileProps = TilePropsMapper.map(this)

fun CoTilePropsItem.toDomain(): EntityTilePropsItem = TilePropsItemMapper.map(this)

fun AppearanceResources.toDomain(): EntityAppearanceResources =
    AppearanceResourcesMapper.map(this)
