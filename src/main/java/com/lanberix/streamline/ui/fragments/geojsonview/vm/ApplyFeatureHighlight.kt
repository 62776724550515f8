/*
 * Sets or clears the highlighted feature, along with the trash and context-menu flags that follow
 * it.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GeoJsonViewViewModelImpl.applyFeatureHighlight(highlighted: Boolean, featureId: String) {
    if (highlighted) {
        // Highlighting the id that is already highlighted does nothing, so the IO context-menu
        // check runs only on a change.
        if (featureId != this.highlightedFeature.value?.featureId) {
            this.highlightedFeature.value = HighlightedFeature(featureId)
            this.trashEnabled.value = this.geoJsonData.canExecuteMapDrawAction(featureId)
            this.contextMenuAvailable.value = withContext(Dispatchers.IO) {
                this@applyFeatureHighlight.featureContextMenuCreator.has()
            }
        }
    } else {
        // Clearing applies only to the currently highlighted id; unhighlight calls for any other
        // id are ignored.
        if (featureId == this.highlightedFeature.value?.featureId) {
            this.highlightedFeature.value = HighlightedFeature()
            this.trashEnabled.value = false
            this.contextMenuAvailable.value = false
        }
    }
}
