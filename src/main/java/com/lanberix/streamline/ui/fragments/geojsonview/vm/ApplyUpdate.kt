/*
 * Writes a feature's new points on the IO dispatcher with the progress overlay shown, then redraws
 * when the CHANGE action applies to that id.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.data.record.repository.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GeoJsonViewViewModelImpl.applyUpdate(id: String, points: List<GeoPoint>) {
    this.progressShadow.value = true
    this.setAction(MapDrawAction.CHANGE)
    withContext(Dispatchers.IO) {
        this@applyUpdate.geoJsonData.updatePoints(id, points)
    }
    if (this.geoJsonData.canExecuteMapDrawAction(id)) {
        this.executeMapDrawAction()
    }
    // The overlay is cleared only if every step above completes without throwing.
    this.progressShadow.value = false
}
