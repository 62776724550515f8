/*
 * Restores the highlight state from geoJsonData, carrying the stored line-point coordinates along
 * with the feature id.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GeoJsonViewViewModelImpl.applyHighlightedGeoJson() {
    // An empty stored id means nothing is highlighted, so the existing state is left as it is.
    if (this.geoJsonData.highlightedFeatureId.isNotEmpty()) {
        this.highlightedFeature.value = HighlightedFeature(this.geoJsonData.highlightedFeatureId, this.geoJsonData.highlightedLinePointCoordinates)
        this.trashEnabled.value = this.geoJsonData.canExecuteMapDrawAction(this.geoJsonData.highlightedFeatureId)
        this.contextMenuAvailable.value = withContext(Dispatchers.IO) {
            this@applyHighlightedGeoJson.featureContextMenuCreator.has()
        }
    }
}
