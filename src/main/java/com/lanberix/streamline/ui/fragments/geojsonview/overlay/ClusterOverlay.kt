package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import org.osmdroid.views.overlay.FolderOverlay

/**
 * A "marker" identifier that is used for identifying this grouping
 * of markers as a GeoJSON cluster.
 * */
class ClusterOverlay : FolderOverlay() {

}
