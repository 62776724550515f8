/*
 * Holds one titled legend section and its colored entries.
 */
package com.lanberix.streamline.domain.uscheduler.legendRetriever

data class LegendGroup(
    val title: String,
    val items: List<LegendGroupItem>
)
