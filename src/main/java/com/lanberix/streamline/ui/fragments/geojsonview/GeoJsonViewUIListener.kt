/*
 * Declares the callbacks a map screen's UI sends to its handler. They cover map taps, scrolling
 * and zooming, overlay and cluster selection, line vertex selection, long presses on overlays,
 * toolbar button toggles, popup form state changes and legend switches. The handler also exposes
 * two read-only flags, `canOverlayLongPress` and `canSelectOverlay`, which the UI can check before
 * it reports overlay long presses or selections.
 */
package com.lanberix.streamline.ui.fragments.geojsonview

import com.lanberix.streamline.data.record.repository.GeoPoint

interface GeoJsonViewUIListener {
    val canOverlayLongPress: Boolean
    val canSelectOverlay: Boolean
    fun onMapTapped(latitude: Double, longitude: Double)
    fun onUpdate(id: String, points: List<GeoPoint>)
    fun onMapScroll(x: Int, y: Int)
    fun onMapZoom(zoomLevel: Double)
    fun onOverlayLongPress(id: String, latitude: Double, longitude: Double)
    fun onOverlaySelected(id: String, latitude: Double, longitude: Double)
    fun onLineVertexSelected(latitude: Double, longitude: Double)
    fun onClusterSelected(latNorth: Double, latSouth: Double, lonEast: Double, lonWest: Double)
    fun onOverlayDeselected()
    fun onPopupFormStateChanged(stateOrdinal: Int)
    fun onBtnTrashClick()
    fun onBtnSnappingClick(isChecked: Boolean)
    fun onBtnLineClick(isChecked: Boolean)
    fun onBtnPointClick(isChecked: Boolean)
    fun onBtnLegendClick(isChecked: Boolean)
    fun onBtnContextClick()
    fun onZoomToBounds(zoomLevel: Double)
    fun onFabLocationClick()
    fun onLegendItemCheckedChanged(id: String, isChecked: Boolean)
}
