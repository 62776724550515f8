/*
 * Switches line-drawing mode. Turning it on shows the line-drawing group on the IO dispatcher
 * under the progress shadow, then publishes the data and legend. Turning it off saves any drawn
 * line. Both paths reset the collector and clear point mode, trash, highlight and context menu.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GeoJsonViewViewModelImpl.toggleLine(enabled: Boolean) {
  if (enabled) {
    progressShadow.value = true
    geoJsonData.also { geoJson ->
      geoJson.lineDrawingGroup.also { groupAttrs ->
        withContext(Dispatchers.IO) {
          geoJson.showGroup(groupAttrs.first, groupAttrs.second)
        }
        this@toggleLine.geoJson.value = geoJson
        showLegendGroup(groupAttrs.first, groupAttrs.second)
      }
    }
    progressShadow.value = false
  } else {
    // Leaving line mode stores the line drawn so far
    if (lineAppender.hasPolyline()) {
      // The polyline is read here, before the reset below clears the points.
      addLine(lineAppender.polyline)
      polylineMockup.value = GeoPolylineNull
    }
  }
  lineAppender.reset()
  lineDrawing.value = enabled
  pointDrawing.value = false
  trashEnabled.value = false
  geoJsonData.clearHighlighted()
  contextMenuAvailable.value = false
}
