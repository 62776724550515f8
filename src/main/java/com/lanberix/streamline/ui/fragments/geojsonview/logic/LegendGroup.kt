/*
 * A legend entry that nests further items; its name, selection and children can be reassigned in
 * place.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

data class LegendGroup(
    override val id: String,
    override var name: String,
    override var selected: Boolean,
    override var items: List<LegendItem>,
    val textColor: String,
    val iconColor: String,
    val icon: String
) : LegendItem, LegendMultiItem
