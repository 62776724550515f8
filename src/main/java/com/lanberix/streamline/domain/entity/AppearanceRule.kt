/*
 * Pairs a legend label and filter text with a color string.
 */
package com.lanberix.streamline.domain.entity

data class AppearanceRule(
    val id: Int = 0,
    val nameOnLegend: String,
    val filter: String,
    val color: String,
)
