/*
 * Rebuilds the geoJsonData overlay, then stores the legend parsed from its object.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

suspend fun GeoJsonViewViewModelImpl.buildOverlayAndParseLegend() {
    geoJsonData.buildOverlay()
    legendData = legendParser.parse(geoJsonData.geoJsonObj)
}
