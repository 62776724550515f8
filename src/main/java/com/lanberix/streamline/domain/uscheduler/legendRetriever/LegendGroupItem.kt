/*
 * Pairs a color string with the name shown beside it in a legend.
 */
package com.lanberix.streamline.domain.uscheduler.legendRetriever

data class LegendGroupItem(
    val color: String,
    val name: String
)
