/*
 * Holds one legend section's colours and icon, along with a selection flag and item list that can
 * be reassigned.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

data class LegendSection(
    override val id: String,
    override val name: String,
    override var selected: Boolean,
    override var items: List<LegendItem>,
    val textColor: String,
    val iconColor: String,
    val bgColor: String,
    val icon: String,
    var otherItemsGroupId: String? = null,
) : LegendItem, LegendMultiItem
