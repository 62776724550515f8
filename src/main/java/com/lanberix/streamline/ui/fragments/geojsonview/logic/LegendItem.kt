/*
 * Identity, label and mutable selection shared by every legend entry.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

interface LegendItem {
    val id: String
    val name: String
    var selected: Boolean
}
