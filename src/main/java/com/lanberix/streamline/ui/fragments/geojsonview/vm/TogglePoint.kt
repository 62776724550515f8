/*
 * Switches point-drawing mode. Turning it on shows the point-drawing group on the IO dispatcher,
 * publishes the data and legend, and saves and resets any unfinished line. Turning it off only
 * updates the flags and leaves the line collector untouched.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GeoJsonViewViewModelImpl.togglePoint(enabled: Boolean) {
  if (enabled) {
    progressShadow.value = true
    geoJsonData.also { geoJson ->
      geoJson.pointDrawingGroup.also { groupAttrs ->
        withContext(Dispatchers.IO) {
          geoJson.showGroup(groupAttrs.first, groupAttrs.second)
        }
        this@togglePoint.geoJson.value = geoJson
        showLegendGroup(groupAttrs.first, groupAttrs.second)
      }
    }

    // Switching to point mode stores a pending line first
    if (lineAppender.hasPolyline()) {
      addLine(lineAppender.polyline)
      polylineMockup.value = GeoPolylineNull
      lineAppender.reset()
    }
    progressShadow.value = false
  }
  // Point and line modes are exclusive, so line mode is switched off here in both cases.
  pointDrawing.value = enabled
  lineDrawing.value = false
  trashEnabled.value = false
  geoJsonData.clearHighlighted()
  contextMenuAvailable.value = false
}
