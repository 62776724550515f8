/*
 * Rebuilds the overlay and legend on the IO dispatcher, then publishes both to geoJson and legend.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GeoJsonViewViewModelImpl.refreshGeoJsonOnChanged() {
    withContext(Dispatchers.IO) {
        buildOverlayAndParseLegend()
    }
    geoJson.value = geoJsonData
    legend.value = legendData
}
