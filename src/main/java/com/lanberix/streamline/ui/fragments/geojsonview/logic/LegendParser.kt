/*
 * Contract for building a Legend from GeoJSON text or from a read-only GeoJSON object.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonObjReadOnly

interface LegendParser {
    fun parse(geoJson: String): Legend

    fun parse(geoJson: GeoJsonObjReadOnly): Legend
}
