/*
 * Adapts an osmdroid map view to the app's MapView interface. It keeps a KML document built from
 * GeoJSON features as the model and a z-ordered folder overlay as what is drawn. Features enter
 * the document through addFeature, setFeatures or the add*Overlay methods. buildOverlay turns the
 * whole document into overlays and refills builtOverlay. Visibility toggles, added points and
 * lines, and removals patch both the document and builtOverlay without a full rebuild. When
 * clustered is set, plain markers share one PieMarkerClusterer; otherwise they are packed into
 * draggable itemized overlays.
 */
package com.lanberix.streamline.ui.fragments.geojsonview

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.DraggableItemizedOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.FolderZOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.GeoMarker
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.OverlayCreator
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.OverlayCreatorImpl
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.OverlayFactory
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.PieMarkerClusterer
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoBounds
import com.lanberix.streamline.ui.fragments.geojsonview.vm.MapView
import com.lanberix.streamline.ui.utils.OSMapUtils
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.data.record.repository.GeoPoint as RecordGeoPoint

import java.util.UUID

import org.osmdroid.bonuspack.kml.KmlFeature
import org.osmdroid.bonuspack.kml.KmlFolder
import org.osmdroid.bonuspack.kml.KmlDocument
import org.osmdroid.bonuspack.kml.KmlLineString
import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.bonuspack.kml.KmlPoint
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class MapViewOsmDroid(private val mapView: org.osmdroid.views.MapView) : MapView {
    private val logger: Logger = LoggerFactory.getLogger(MapViewOsmDroid::class.java)

    /**
     * Replaced rather than mutated by clearKmlDocument. The overlay creator is handed the document
     * on each call, so it never holds a stale one.
     */
    private var kmlDocument = KmlDocument()
    private val overlayCreator: OverlayCreator = OverlayCreatorImpl(logger, mapView)

    /**
     * Read at each build and each incremental add. Flipping it does not regroup existing overlays
     * until buildOverlay runs again.
     */
    override var clustered: Boolean = false
    /**
     * Kept as one instance that is cleared and refilled, so anyone holding a reference keeps
     * seeing the current overlays.
     */
    override val builtOverlay: FolderZOverlay = FolderZOverlay()

    /**
     * Leaves builtOverlay untouched, so the map keeps showing the old overlays until the next
     * buildOverlay.
     */
    override fun clearKmlDocument() {
        kmlDocument = KmlDocument()
    }

    override suspend fun buildOverlay() {
        val overlays = overlayCreator.buildOverlay(kmlDocument, clustered)
        // Cleared only after the suspend build returns, so the previous overlays stay in place
        // while the new list is produced.
        builtOverlay.clear()
        builtOverlay.insertAll(overlays.map { it.overlay to it.zIndex })
    }

    override fun getGeoBoundsWithCenter(latitude: Double, longitude: Double): GeoBounds {
        // Extend the bounds of all rendered overlays towards the desired center
        val overlaysBoundingBox = builtOverlay.bounds
        // The returned bounds cover the current overlay box plus a point chosen so that this
        // center is pulled toward the middle.
        val center = GeoPoint(latitude, longitude)

        // Evaluate a point which is outside of the bounds on the same bearing
        val mapCenterPoint: GeoPoint = overlaysBoundingBox.centerWithDateLine
        val angle = mapCenterPoint.bearingTo(center)
        val distance = mapCenterPoint.distanceToAsDouble(center)
        // Picks the box corner in the quadrant of the bearing. For example, 45° selects the
        // north-east corner and 200° the south-west one; bearings from 270 up fall through to
        // north-west.
        val outerPoint: GeoPoint =
            if (angle >= 0 && angle < 90) {
                GeoPoint(overlaysBoundingBox.latNorth, overlaysBoundingBox.lonEast)
            } else if (angle >= 90 && angle < 180) {
                GeoPoint(overlaysBoundingBox.latSouth, overlaysBoundingBox.lonEast)
            } else if (angle >= 180 && angle < 270) {
                GeoPoint(overlaysBoundingBox.latSouth, overlaysBoundingBox.lonWest)
            } else {
                GeoPoint(overlaysBoundingBox.latNorth, overlaysBoundingBox.lonWest)
            }

        // Projects twice the center-to-target distance beyond that corner on the same bearing. For
        // example, a target 1000 m away at 45° adds a point 2000 m north-east of the NE corner,
        // which stretches the box that way.
        val pointToExcludeFromBounds = outerPoint.destinationPoint(2 * distance, angle)
        val allPointsInRender = OSMapUtils.getPoints(overlaysBoundingBox)
        allPointsInRender.add(pointToExcludeFromBounds)
        val bounds: BoundingBox = BoundingBox.fromGeoPointsSafe(allPointsInRender)

        return GeoBounds(bounds.latNorth, bounds.latSouth, bounds.lonEast, bounds.lonWest)
    }

    /**
     * Updates only the document, not builtOverlay. Properties.selected sets initial visibility,
     * defaulting to true when properties or the key are absent. Any parse or conversion failure is
     * logged and the feature is dropped.
     */
    override fun addFeature(feature: JsonObject) {
        try {
            val kmlFeature = KmlFeature.parseGeoJSON(feature)
            val visibility = feature.get("properties")?.asJsonObject?.get("selected")?.asBoolean ?: true
            kmlFeature.mVisibility = visibility

            kmlDocument.mKmlRoot.add(kmlFeature)
        } catch (e: Exception) {
            logger.toError("Error parsing GeoJSON feature (skipping): ${Converter.toJSON(feature, true, true)}")
            logger.toError(e)
        }
    }

    override suspend fun setFeaturesVisibility(
        ids: List<String>,
        isVisible: Boolean,
    ) {
        // An id that is unknown or already in the requested state matches nothing and is skipped.
        // Only the first root item with that id is changed.
        for (id in ids) {
            val feature =
                kmlDocument.mKmlRoot.mItems.firstOrNull { item -> item.mId == id && item.mVisibility != isVisible }
                    ?: continue

            feature.mVisibility = isVisible
            when {
                isVisible -> {
                    val zOverlay = overlayCreator.buildOverlay(kmlDocument, feature)
                    // GeoMarker instances and all markers when not clustered are inserted on their
                    // own. Other markers go into the shared clusterer, which is created lazily at
                    // the points z-level.
                    if (zOverlay.overlay !is GeoMarker && zOverlay.overlay is Marker && clustered) {
                        var groupedMarkers =
                            builtOverlay.items.firstOrNull { it is PieMarkerClusterer } as? PieMarkerClusterer

                        if (groupedMarkers == null) {
                            groupedMarkers = OverlayFactory.createClusterMarker(mapView.context)
                            builtOverlay.insert(groupedMarkers, overlayCreator.pointsZLevel)
                        }

                        groupedMarkers.add(zOverlay.overlay as Marker)
                    } else {
                        builtOverlay.insert(zOverlay.overlay, zOverlay.zIndex)
                    }
                }

                else -> builtOverlay.remove(id)
            }
        }

        // The clusterer is invalidated once after the loop rather than once per added marker.
        if (clustered) {
            val groupedMarkers =
                builtOverlay.items.firstOrNull { overlay -> overlay is PieMarkerClusterer } as? PieMarkerClusterer
            groupedMarkers?.invalidate()
        }
    }

    override suspend fun addPointOverlay(
        latitude: Double,
        longitude: Double,
        properties: Map<String, Any?>,
    ): JsonObject {
        // Every extended-data value becomes a string, so selected is stored as the text "true".
        val propertiesWithSelected = Gson().mapPropertiesToExtendedData(properties)
        propertiesWithSelected["selected"] = "true"
        val placemark = KmlPlacemark(OverlayFactory.createRoundedPoint(latitude, longitude))
        // A fresh random id means addOrUpdatePlacemark always appends here.
        placemark.mId = UUID.randomUUID().toString()
        placemark.mExtendedData = propertiesWithSelected
        addOrUpdatePlacemark(placemark)
        addKmlPointToOverlay(placemark)
        val kmlGeoJSON = placemark.asGeoJSON(true)
        // The returned properties are the caller's original typed map, not the stringified
        // extended data, and do not include the added selected key.
        return kmlGeoJSON.replace("properties", Converter.toJsonElement(properties, true, true))
    }

    /**
     * Only Marker overlays are placed. Any other overlay kind built for the feature matches no
     * branch and is not added to builtOverlay.
     */
    private suspend fun addKmlPointToOverlay(feature: KmlFeature) {
        val zOverlay = overlayCreator.buildOverlay(kmlDocument, feature)
        val overlay = zOverlay.overlay

        when {
            overlay is Marker && clustered -> {
                var groupedMarkers =
                    builtOverlay.items.firstOrNull { it is PieMarkerClusterer } as? PieMarkerClusterer

                if (groupedMarkers == null) {
                    groupedMarkers = OverlayFactory.createClusterMarker(mapView.context)
                    builtOverlay.insert(groupedMarkers, overlayCreator.pointsZLevel)
                }

                groupedMarkers.add(overlay)
                // Invalidated right away, since this path adds a single marker.
                groupedMarkers.invalidate()
            }

            overlay is Marker -> {
                val itemizedOverlays =
                    builtOverlay.items.filterIsInstance<DraggableItemizedOverlay>()
                // Reuses the last itemized overlay while it holds fewer than limit - 1 markers.
                // With a limit of 100, an overlay holding 98 receives the 99th marker; one holding
                // 99 causes a new overlay.
                if (itemizedOverlays.isNotEmpty() &&
                    itemizedOverlays.last().size() < overlayCreator.itemizedItemsLimit - 1
                ) {
                    OverlayFactory.addMarkerToItemizedOverlay(overlay, itemizedOverlays.last())
                } else {
                    val newOverlay = OverlayFactory.createItemizedOverlay(mapView)
                    OverlayFactory.addMarkerToItemizedOverlay(overlay, newOverlay)
                    builtOverlay.insert(newOverlay, overlayCreator.pointsZLevel)
                }
            }
        }
    }

    override suspend fun addLineOverlay(
        id: String,
        points: List<RecordGeoPoint>,
        properties: Map<String, Any?>,
    ): JsonObject {
        val propertiesWithSelected = Gson().mapPropertiesToExtendedData(properties)
        propertiesWithSelected["selected"] = "true"
        // The id comes from the caller. If it already exists, addOrUpdatePlacemark keeps the
        // stored extended data, and the properties passed here only appear in the returned
        // GeoJSON.
        val placemark = KmlPlacemark(OverlayFactory.createPolyline(id, points), kmlDocument)
        placemark.mExtendedData = propertiesWithSelected
        addOrUpdatePlacemark(placemark)
        val zOverlay = overlayCreator.buildOverlay(kmlDocument, placemark)

        builtOverlay.insert(zOverlay.overlay, zOverlay.zIndex)

        val kmlGeoJSON = placemark.asGeoJSON(true)
        return kmlGeoJSON.replace("properties", Converter.toJsonElement(properties, true, true))
    }

    /**
     * Nested maps are serialized to JSON text, other values use toString and nulls stay null. For
     * example, {a=1, b={c=2}} becomes a="1", b="{\"c\":2}". The result is a mutable HashMap so
     * callers can add keys.
     */
    private fun Gson.mapPropertiesToExtendedData(defaultProperties: Map<String, Any?>) =
        defaultProperties
            .mapValues {
                if (it.value is Map<*, *>) {
                    this.toJson(it.value)
                } else {
                    it.value?.toString()
                }
            }
            .let { HashMap(it) }

    /**
     * Mutates and returns the same object; removing first guarantees the key ends up holding the
     * new element.
     */
    private fun JsonObject.replace(
        key: String,
        element: JsonElement,
    ): JsonObject =
        this.apply {
            remove(key)
            add(key, element)
        }

    /**
     * Matches by mId and replaces in place, so the feature keeps its index for findFeatureIndex
     * and the index-based accessors.
     */
    private fun addOrUpdatePlacemark(placemark: KmlPlacemark) {
        val items = kmlDocument.mKmlRoot.mItems
        val existsIndex = items.indexOfFirst { it.mId == placemark.mId }
        if (existsIndex == -1) {
            kmlDocument.mKmlRoot.add(placemark)
        } else {
            // Keep the extended data of the existing feature
            val extendedData = kmlDocument.mKmlRoot.mItems[existsIndex].mExtendedData
            placemark.mExtendedData = extendedData
            kmlDocument.mKmlRoot.mItems[existsIndex] = placemark
        }
    }

    /**
     * Removes every root item with this id, not just the first, then its overlay.
     */
    override fun removeOverlay(id: String) {
        kmlDocument.mKmlRoot.mItems.removeIf { it.mId == id }
        builtOverlay.remove(id)
    }

    /**
     * Changes only the document geometry; builtOverlay is not touched here. Returns null when the
     * id is missing or the item is not a placemark.
     */
    override fun updateKmlGeometry(
        id: String,
        points: List<RecordGeoPoint>,
    ): JsonObject? {
        val placemark = kmlDocument.mKmlRoot.mItems.firstOrNull { it.mId == id }

        if (placemark is KmlPlacemark) {
            val geometry = placemark.mGeometry
            if (geometry is KmlPoint) {
                // A point geometry takes the first coordinate, so points must be non-empty for a
                // point feature.
                val pos = OverlayFactory.createRoundedPoint(points.first())
                geometry.setPosition(pos)
            } else if (geometry is KmlLineString) {
                geometry.mCoordinates = ArrayList(points.map { OverlayFactory.createRoundedPoint(it) })
            }
            // Geometry types other than point and line string are left unchanged but still
            // returned.
            return placemark.mGeometry.asGeoJSON()
        }

        return null
    }

    override fun setFeatures(features: List<JsonObject>) {
        // Swaps only the root folder and leaves the document object in place. The map changes only
        // after buildOverlay.
        kmlDocument.mKmlRoot = KmlFolder()
        features.forEach(::addFeature)
    }

    /**
     * Returns -1 when no root item has this id.
     */
    override fun findFeatureIndex(id: String): Int = kmlDocument.mKmlRoot.mItems.indexOfFirst { it.mId == id }

    override fun getFeature(id: String): JsonObject? {
        return kmlDocument.mKmlRoot.mItems.firstOrNull { it.mId == id }?.asGeoJSON(true)
    }

    override fun isFeatureLine(index: Int): Boolean {
        // The index must be in range; a non-placemark item yields false.
        val feature = kmlDocument.mKmlRoot.mItems[index] as? KmlPlacemark ?: return false

        return feature.mGeometry is KmlLineString
    }

    override fun getFeatureCoordinates(index: Int): List<RecordGeoPoint> {
        val feature = kmlDocument.mKmlRoot.mItems[index] as? KmlPlacemark ?: return emptyList()

        return feature.mGeometry.mCoordinates.map {
            RecordGeoPoint(it.latitude, it.longitude)
        }
    }

    override fun findIntermediateIndex(
        points: List<RecordGeoPoint>,
        point: RecordGeoPoint,
    ): Int {
        // Find the segment that is closest to the touched position
        var shortestDistance = Double.MAX_VALUE
        // We must insert the new point after the closest one (1 is the minimum acceptable position)
        var insertIdx = -1
        val tappedPoint = GeoPoint(point.latitude, point.longitude)

        // With fewer than two points the range is empty and the result stays -1, as it does when
        // every segment check returns null.
        for (indx in 0..points.size - 2) {
            val segmentOfLine = Polyline()
            segmentOfLine.addPoint(GeoPoint(points[indx].latitude, points[indx].longitude))
            segmentOfLine.addPoint(GeoPoint(points[indx + 1].latitude, points[indx + 1].longitude))
            val distanceResultPair = OSMapUtils.getCloseToPolyline(mapView, tappedPoint, segmentOfLine)

            if (distanceResultPair != null && distanceResultPair.second < shortestDistance) {
                shortestDistance = distanceResultPair.second
                // Stores the index of the segment's end point, the position at which the new point
                // is inserted. For points A, B, C tapped nearest B–C, the result is 2.
                insertIdx = indx + 1
            }
        }
        return insertIdx
    }

    /**
     * Uses the projection at the map's current zoom, so the result changes as the user zooms.
     */
    override fun metersToPixels(meters: Float): Float = mapView.projection.metersToPixels(meters)

    /**
     * Detaches the overlays, then releases the creator, then detaches the map view.
     */
    override fun onDestroy() {
        builtOverlay.onDetach(mapView)
        overlayCreator.release()
        mapView.onDetach()
    }
}
