/*
 * Declares what callers can ask of a map. Overlay building, toggling visibility and creating
 * points or lines are suspending, and the two create calls return the new feature's GeoJSON.
 * Lookups by id or index, pixel and bounds conversions, and KML geometry edits are ordinary calls.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.JsonObject
import com.lanberix.streamline.data.record.repository.GeoPoint
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.FolderZOverlay

interface MapView {
    var clustered: Boolean

    suspend fun buildOverlay()

    /**
     * Creates a point on the map at given coordinates.
     *
     * @return geojson of created point
     */
    suspend fun addPointOverlay(latitude: Double, longitude: Double, properties: Map<String, Any?>): JsonObject

    suspend fun addLineOverlay(id: String, points: List<GeoPoint>, properties: Map<String, Any?>): JsonObject

    suspend fun setFeaturesVisibility(ids: List<String>, isVisible: Boolean)
    fun clearKmlDocument()
    fun getFeature(id: String): JsonObject?
    val builtOverlay: FolderZOverlay
    fun metersToPixels(meters: Float): Float
    fun getGeoBoundsWithCenter(latitude: Double, longitude: Double): GeoBounds
    fun removeOverlay(id: String)

    fun onDestroy()

    fun findIntermediateIndex(points: List<GeoPoint>, point: GeoPoint): Int

    fun addFeature(feature: JsonObject)

    /**
     * Yields the Int position that isFeatureLine and getFeatureCoordinates take as their index.
     */
    fun findFeatureIndex(id: String): Int

    fun isFeatureLine(index: Int): Boolean

    fun getFeatureCoordinates(index: Int): List<GeoPoint>

    fun setFeatures(features: List<JsonObject>)

    fun updateKmlGeometry(id: String, points: List<GeoPoint>): JsonObject?
}
