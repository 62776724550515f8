/*
 * Finds DynamicParameter entries in a list by alias or by id, and extension functions forward to
 * the same object methods. The first lookups throw NoSuchElementException when nothing matches.
 * firstValue catches that exception and yields an empty string instead, as it does for a null
 * value.
 */
package com.lanberix.streamline.domain.helper

import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import java.util.NoSuchElementException

object DynamicParametersHelper {

    fun contains(parameters: List<DynamicParameter>, alias: String) = parameters.any { it.alias == alias }

    /**
     * When several entries share an alias, the earliest in list order wins.
     */
    fun first(parameters: List<DynamicParameter>, alias: String) = parameters.first { it.alias == alias }

    fun first(parameters: List<DynamicParameter>, id: Int) = parameters.first { it.id == id }

    fun firstValue(parameters: List<DynamicParameter>, alias: String): String = try {
        // A missing entry and a null value both give an empty string, so callers cannot tell the
        // two apart.
        first(parameters, alias).value ?: ""
    } catch (e: NoSuchElementException) {
        ""
    }

    fun firstValue(parameters: List<DynamicParameter>, id: Int): String = try {
        first(parameters, id).value ?: ""
    } catch (e: NoSuchElementException) {
        ""
    }

}

/**
 * Extension forms of DynamicParametersHelper; the file name makes Java see them as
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
