/*
 * Mutable map display settings; the parser overwrites some of these defaults, such as cluster and
 * both zoom limits.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

class AppearanceOptions {
    var legendShow = true
    var cluster = true
    var showLocation = true
    var snapping = true
    var minZoom = 0
    var maxZoom = 0
    var zoom: Int? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var freeze = false
    var zoomToPoint = false
}
