/*
 * Loads and publishes the GeoJSON view: it sets up the data, title and context, then parses the
 * legend on IO. Only when appearance options exist does it also rebuild and publish the overlay
 * before applying the options and zoom.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GeoJsonViewViewModelImpl.loadView(viewArgs: ViewArgs) {
    loadGeoJson(viewArgs)
    initView(viewArgs.server, viewArgs.coId, viewArgs.mapViewId)
    initTitle()
    fillContext(viewArgs)
    drawingButtonsVisible.value = geoJsonData.isMapDraw

    withContext(Dispatchers.IO) {
        parseLegendOnIo()
    }
    // Published on the caller's context after the IO block returns.
    legend.value = legendData

    // Without appearance options the overlay is not rebuilt
    val options = getOptions()
    if (options == null) {
        updateSnapToPointsEnabled()
        hideProgress()
        return
    }

    geoJsonData.clustered = options.cluster

    withContext(Dispatchers.IO) {
        buildOverlayOnIo(options)
    }
    geoJson.value = geoJsonData

    handleAppearanceOptionsAndZoom(options)

    hideProgress()
}
