/*
 * Delegates feature deselection straight to the view model's onFeatureDeselected handler.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

fun GeoJsonViewViewModelImpl.runDeselectFeature() {
    onFeatureDeselected()
}
