/*
 * Turns the visible top-level features of a KML document into map overlays, each paired with a
 * z-level. Every feature is built concurrently on the default dispatcher, with styler calls
 * switched to the main dispatcher. The results are then split into markers and other shapes, and
 * markers at the same position are merged into one donut marker. Based on the clustered flag,
 * markers go into a single clusterer, into itemized overlays of bounded size, or stay standalone.
 * The map view is held until release, and any later use of it throws.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import com.google.gson.JsonObject
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.fragments.geojsonview.logic.GeoJsonUtils
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.GeoJsonStyler
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.MapViewProjection
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.osmdroid.bonuspack.kml.KmlDocument
import org.osmdroid.bonuspack.kml.KmlFeature
import org.osmdroid.bonuspack.kml.KmlGeometry
import org.osmdroid.bonuspack.kml.KmlLineString
import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.bonuspack.kml.KmlPoint
import org.osmdroid.bonuspack.kml.KmlPolygon
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.OverlayWithIW
import kotlinx.coroutines.CoroutineDispatcher

class OverlayCreatorImpl(private val logger: Logger, mapView: MapView) : OverlayCreator {

    private var _mapView: MapView? = mapView
    /**
     * Throws once release has cleared the reference, so work started after release fails at once
     * instead of using a detached view.
     */
    private val mapView get() = _mapView ?: throw UninitializedPropertyAccessException()

    private val styler = GeoJsonStyler()

    override val pointsZLevel: Int = 4
    override val itemizedItemsLimit: Int = 100

    private val coroutineContext: CoroutineDispatcher = Dispatchers.Default

    override suspend fun buildOverlay(kmlDocument: KmlDocument, clustered: Boolean): List<ZOverlay> {
        // The styler gets the current map projection before any feature in this pass is styled.
        styler.setMapProjection(MapViewProjection(mapView))

        // Only the root's direct items are taken, and items with visibility off are dropped before
        // any work is done.
        val features: List<KmlFeature> = kmlDocument.mKmlRoot.mItems.filter { kmlFeature -> kmlFeature.mVisibility }

        // Each feature is built in parallel on the background dispatcher
        val zOverlays: List<ZOverlay> = withContext(coroutineContext) {
            // Each build works on a clone because the per-feature build clamps coordinates in
            // place, which keeps the document's own features unchanged. awaitAll returns results
            // in input order.
            features.map { kmlFeature -> async { buildOverlay(kmlDocument, kmlFeature.clone()) } }.awaitAll()
                .filter { zOverlay -> zOverlay.overlay !is EmptyOverlay }
        }

        val overlays = mutableListOf<ZOverlay>()

        val allMarkers: MutableList<Marker> = mutableListOf()
        for (zOverlay in zOverlays) {
            val overlay = zOverlay.overlay
            if (overlay is Marker) {
                allMarkers.add(overlay)
            } else {
                overlays.add(zOverlay)
            }
        }

        // Grouping relies on GeoPoint equality, so only identical positions merge. For example,
        // three markers at one point become one donut, and a lone marker passes through as it is.
        val groupedByLocation: Map<GeoPoint, List<Marker>> = allMarkers.groupBy { marker -> marker.position }
        val donuts: List<Marker> = buildDonuts(groupedByLocation)

        val itemizedOverlays = mutableListOf<DraggableItemizedOverlay>()
        var markerClusterer: PieMarkerClusterer? = null

        // In clustered mode every marker, donuts included, goes into one clusterer created on
        // first use. Otherwise GeoMarker and donut markers stay standalone.
        for (marker in donuts) {
            if (clustered) {
                if (markerClusterer == null) {
                    markerClusterer = OverlayFactory.createClusterMarker(mapView.context)
                }
                markerClusterer.add(marker)
            } else if (marker !is DonutOverlay && marker !is GeoMarker) {
                // A new itemized overlay starts when the last one already holds itemizedItemsLimit
                // items. With a limit of 100, 250 plain markers end up in three overlays holding
                // 100, 100 and 50.
                if (itemizedOverlays.isEmpty() || itemizedOverlays.last().size() > (itemizedItemsLimit - 1)) {
                    itemizedOverlays.add(OverlayFactory.createItemizedOverlay(mapView))
                }
                OverlayFactory.addMarkerToItemizedOverlay(marker, itemizedOverlays.last())
            } else {
                overlays.add(ZOverlay(marker, pointsZLevel))
            }
        }

        // Itemized overlays and the clusterer are appended after the standalone overlays, and they
        // share the points z-level.
        for (item in itemizedOverlays) {
            overlays.add(ZOverlay(item, pointsZLevel))
        }

        if (markerClusterer != null) {
            overlays.add(ZOverlay(markerClusterer, pointsZLevel))
        }

        return overlays
    }

    /**
     * Merges each group with more than one marker into a single DonutOverlay at the shared key,
     * and passes single markers through unchanged.
     */
    private fun buildDonuts(groupedMarkers: Map<GeoPoint, List<Marker>>): List<Marker> {
        val donuts = mutableListOf<Marker>()
        for ((key, value) in groupedMarkers) {
            if (value.size > 1) {
                donuts.add(DonutOverlay(mapView, key, value))
            } else {
                donuts.addAll(value)
            }
        }
        return donuts
    }

    /**
     * Points, lines and polygons of placemarks get draggable overlays that are built here. Any
     * other feature falls back to the library build, and a null result becomes EmptyOverlay, which
     * the list build later filters out.
     */
    override suspend fun buildOverlay(kmlDocument: KmlDocument, feature: KmlFeature): ZOverlay {
        val geoJson: JsonObject = feature.asGeoJSON(true)
        val draggable = GeoJsonUtils.isDraggable(geoJson)

        val placemark: KmlPlacemark? = feature as? KmlPlacemark
        val geometry: KmlGeometry? = placemark?.mGeometry

        placemark?.makeValidOSMCoordinates()

        val overlay: Overlay = when (geometry) {
            is KmlPoint -> {
                // Meter-sized points take the larger of text size and marker size. A text size of
                // 12 and a marker size of 20 gives 20, and a missing key counts as 0.
                val pointOverlay: Marker = if (GeoJsonUtils.isMeters(feature)) {
                    val textSize: Float = feature.sizeInMeters("p-text-size")
                    val markerSize: Float = feature.sizeInMeters("p-marker-size")
                    GeoMarker(mapView, draggable).apply {
                        position = geometry.position
                        setDimensions(textSize.coerceAtLeast(markerSize))
                    }
                } else {
                    ColorMarker(mapView, draggable).apply {
                        position = geometry.position
                    }
                }

                withContext(Dispatchers.Main) {
                    styler.onPoint(pointOverlay, placemark, geometry)
                }
                pointOverlay
            }

            is KmlLineString -> {
                val polyline = DraggablePolyline(draggable).apply {
                    id = geometry.mId
                    setPoints(geometry.mCoordinates)
                }
                withContext(Dispatchers.Main) {
                    styler.onLineString(polyline, placemark, geometry)
                }
                polyline
            }

            is KmlPolygon -> {
                val polygon = DraggablePolygon(draggable).apply {
                    id = geometry.mId
                    points = geometry.mCoordinates
                    if (geometry.mHoles != null) {
                        holes = geometry.mHoles
                    }
                }

                withContext(Dispatchers.Main) {
                    styler.onPolygon(polygon, placemark, geometry)
                }
                polygon
            }

            else -> feature.buildOverlay(mapView, /* style = */ null, styler, kmlDocument) ?: EmptyOverlay()
        }

        // Every info-window overlay gets the feature's id, and its info window is removed.
        if (overlay is OverlayWithIW) {
            overlay.id = feature.mId
            overlay.infoWindow = null
        }

        return ZOverlay(overlay, getZIndex(feature))
    }

    /**
     * Clamps only the first coordinate's latitude into the MIN_LATITUDE to MAX_LATITUDE range and
     * leaves the rest untouched. A missing geometry or an empty coordinate list throws, and the
     * exception is logged and ignored.
     */
    private fun KmlPlacemark.makeValidOSMCoordinates() {
        try {
            val latitude = this.mGeometry.mCoordinates[0].latitude
            if (latitude > MAX_LATITUDE) {
                this.mGeometry.mCoordinates[0].latitude = MAX_LATITUDE
            } else if (latitude < MIN_LATITUDE) {
                this.mGeometry.mCoordinates[0].latitude = MIN_LATITUDE
            }
        } catch (exception: Exception) {
            logger.toError(exception)
        }

    }

    /**
     * Tries to get the size stored under [key] from the KmlFeature, if not present then return 0.
     */
    private fun KmlFeature.sizeInMeters(key: String): Float = this.mExtendedData[key]?.let {
        // A value that cannot be parsed also yields 0.
        StylerUtils.fastToFloatOrNull(it)
    } ?: 0f

    private fun getZIndex(feature: KmlFeature): Int = when {
        feature !is KmlPlacemark -> 5
        feature.mGeometry is KmlPolygon -> 1
        feature.mGeometry is KmlLineString -> 2
        feature.mGeometry is KmlPoint && feature.mExtendedData["p-text"].isNullOrBlank() -> 3
        feature.mGeometry is KmlPoint -> pointsZLevel
        else -> 6
    }

    /**
     * Detaches the map view first, then drops the reference so later builds throw, and finally
     * releases the styler.
     */
    override fun release() {
        _mapView?.onDetach()
        _mapView = null

        styler.release()
    }

    /** Stands in for a feature that yields no overlay; it draws nothing and is skipped by the list build. */
    private class EmptyOverlay : Overlay()

    companion object {
        /**
         * These are the latitude bounds used by makeValidOSMCoordinates.
         */
        private val MAX_LATITUDE = 85.05112877980658
        private val MIN_LATITUDE = -85.05112877980658
    }
}
