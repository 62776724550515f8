/*
 * Marks an entry holding children, which findChildren walks recursively.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

interface LegendMultiItem {
    var items: List<LegendItem>
}
