@file:JvmName("CustomAppearanceMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.domain.entity.AppearanceDefault

/**
 * Extension shortcuts, so nested mappers can call toCore() on domain entities; each one only
 * forwards to the matching object mapper.
 */
fun AppearanceDefault.toCore() = CustomAppearanceMapper.map(this)
fun com.lanberix.streamline.domain.entity.AppearanceType.toCore() = CustomAppearanceTypeMapper.map(this)
fun com.lanberix.streamline.domain.entity.AppearanceRule.toCore() = CustomAppearanceRuleMapper.map(this)
fun com.lanberix.streamline.domain.entity.AppearanceDataTile.toCore() = CustomAppearanceDataTileMapper.map(this)
fun com.lanberix.streamline.domain.entity.TileProps.toCore() = CoreTilePropsMapper.map(this)
fun com.lanberix.streamline.domain.entity.TilePropsItem.toCore() = CustomTilePropsItemMapper.map(this)
fun com.lanberix.streamline.domain.entity.AppearanceResources.toCore() = CustomAppearanceResourcesMapper.map(this)
