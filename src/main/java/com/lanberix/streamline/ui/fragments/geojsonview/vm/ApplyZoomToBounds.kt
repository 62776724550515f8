/*
 * Builds the overlay on the IO dispatcher, then republishes geoJsonData through geoJson.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GeoJsonViewViewModelImpl.applyZoomToBounds() {
    withContext(Dispatchers.IO) {
        this@applyZoomToBounds.geoJsonData.buildOverlay()
    }
    this.geoJson.value = this.geoJsonData
}
