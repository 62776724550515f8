@file:JvmName("DynamicParametersHelperKt")

package com.lanberix.streamline.domain.helper

import com.lanberix.streamline.domain.entity.serialized.DynamicParameter

/**
 * Extension forms of DynamicParametersHelper; the file-level JvmName makes Java see them as
 * DynamicParametersHelperKt.
 */
fun List<DynamicParameter>.contains(alias: String) =
    DynamicParametersHelper.contains(this, alias)

fun List<DynamicParameter>.first(alias: String) =
    DynamicParametersHelper.first(this, alias)

fun List<DynamicParameter>.first(id: Int) =
    DynamicParametersHelper.first(this, id)

fun List<DynamicParameter>.firstValue(alias: String) =
    DynamicParametersHelper.firstValue(this, alias)

fun List<DynamicParameter>.firstValue(id: Int) =
    DynamicParametersHelper.firstValue(this, id)
