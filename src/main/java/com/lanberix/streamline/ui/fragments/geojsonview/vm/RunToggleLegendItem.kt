/*
 * Toggles a legend item's selection on the IO dispatcher, then republishes the map data.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.ui.fragments.geojsonview.logic.find
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GeoJsonViewViewModelImpl.runToggleLegendItem(legendId: String, isChecked: Boolean) {
    progressShadow.value = true
    withContext(Dispatchers.IO) {
        val legendItem = legendData.find(legendId)
        legendItem?.let { setSelected(it, isChecked) }
    }

    geoJson.value = geoJsonData

    // Unchecking while drawing points or lines also disables drawing for that legend.
    if (isChecked.not() && (isPointDrawing || isLineDrawing)) {
        disableDrawing(legendId)
    }
    progressShadow.value = false
}
