/*
 * Rebuilds the geoJsonData overlay; loadView calls it on the IO dispatcher.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

suspend fun GeoJsonViewViewModelImpl.buildOverlayOnIo(options: AppearanceOptions) {
    geoJsonData.buildOverlay()
}
