/*
 * A leaf legend entry without children; only its selection can change.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

data class LegendItemSimple(
    override val id: String,
    override val name: String,
    override var selected: Boolean,
    val records: String,
    val textColor: String,
    val icon: String,
    val iconColor: String
) : LegendItem
