/*
 * Declares a map layer built from GeoJSON and exposed to the JavaScript environment as a UI
 * object. Implementations take the GeoJSON text and the record and form context through init. They
 * are given a MapView and a JSEnvironment, and expose the built FolderZOverlay with its state.
 * Members cover the visibility of features, sections and groups, highlighting, selection, drawing
 * points and lines on the map, and release.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper
import com.lanberix.streamline.data.record.repository.GeoPoint
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSUiObject
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.FolderZOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.RecordIdsPair

interface GeoJson : JSUiObject {
    var clustered : Boolean
    val geoJsonObj: GeoJsonObjReadOnly
    val builtOverlay: FolderZOverlay
    val state: OverlayState
    var isMapDraw: Boolean
    val pointDrawingGroup: Pair<String, String>
    val lineDrawingGroup: Pair<String, String>
    val selectedRecordCoordinates: GeoPoint?
    val selectedRecordPairIds: RecordIdsPair?
    val highlightedFeatureId: String
    val highlightedLinePointCoordinates: GeoPoint?

    fun fillContext(jsEnvironment: JSEnvironment, )

    @Deprecated("only for unit-tests. Must be removed in future", ReplaceWith("getGeoJsonObj()"))
    fun getGeoJsonString(): String?

    fun canExecuteMapDrawAction(featureId: String): Boolean

    fun setMapView(mapView: MapView)

    suspend fun buildOverlay()

    /**
     * Feature visibility is suspending while section and group visibility are not, so only this
     * call needs a coroutine.
     */
    suspend fun setFeaturesVisibility(ids: List<String>, isVisible: Boolean)

    fun setSectionsVisibility(ids : List<String>, isVisible: Boolean)

    fun setGroupsVisibility(ids : List<String>, isVisible: Boolean)

    suspend fun showGroup(sectionId: String, groupId: String)

    fun setHighlighted(featureId: String)

    fun setHighlightedLinePoint(latitude: Double, longitude: Double)

    fun clearHighlighted()

    fun getBoundsWithCenter(latitude: Double, longitude: Double) : GeoBounds

    fun setSelected(featureId: String, latitude: Double, longitude: Double)

    fun clearSelected()

    fun removeSelected()

    fun updatePoints(id: String, points: List<GeoPoint>)

    fun setAction(action: String)

    fun release()

    /**
     * Receives the raw GeoJSON string with the server, coId, view, parent record and form ids and
     * embeddedCoId; the parent record wrapper may be null.
     */
    fun init(
        geoJson: String,
        server: String,
        coId: Int,
        viewId: Int,
        parentRecordId: Int,
        parentRecordWrapper: JSCustomRecordWrapper?,
        parentFormId: Int,
        embeddedCoId: Int
    )
    suspend fun addPoint(latitude: Double, longitude: Double)
    suspend fun addLine(id: String, points: List<GeoPoint>)
}
