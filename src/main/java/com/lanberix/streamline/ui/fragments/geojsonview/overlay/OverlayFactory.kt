/*
 * Builds the osmdroid overlays for the GeoJSON map: clusterers, a draggable itemized overlay,
 * items copied from Markers, and Polylines from record points. Every polyline point passes through
 * createRoundedPoint, which rounds each coordinate to a fixed number of decimals, so points built
 * here compare equal when they come from the same values.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.content.Context
import com.lanberix.streamline.data.record.repository.GeoPoint as RecordGeoPoint
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoPolyline
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.Polyline
import kotlin.math.roundToLong

/**
 * Creates the overlays the GeoJSON map is built from.
 */
internal object OverlayFactory {

    /** Coordinates are kept to 7 decimals, the precision GeoPointsHelper compares with. */
    private const val COORDINATE_SCALE = 1e7

    fun createClusterMarker(context: Context): PieMarkerClusterer = PieMarkerClusterer(context)

    fun createItemizedOverlay(mapView: MapView): DraggableItemizedOverlay = DraggableItemizedOverlay(mapView)

    /**
     * The marker is added as an item that keeps its id, texts, position, icon and drag flag.
     */
    fun addMarkerToItemizedOverlay(marker: Marker, overlay: DraggableItemizedOverlay) {
        val item = DraggableOverlayItem(
            marker.id,
            marker.title,
            marker.snippet,
            GeoPoint(marker.position),
            marker.isDraggable,
        ).apply {
            setMarker(marker.icon)
            // Centres the icon on the item's coordinate.
            setMarkerHotspot(OverlayItem.HotspotPlace.CENTER)
        }
        overlay.addItem(item)
    }

    fun createPolyline(polyline: GeoPolyline): Polyline = createPolyline(polyline.id, polyline.points)

    /**
     * Only the id and the rounded points are set here; no paint or style is applied to the line.
     */
    fun createPolyline(id: String, points: List<RecordGeoPoint>): Polyline = Polyline().apply {
        this.id = id
        setPoints(points.map { createRoundedPoint(it) })
    }

    fun createRoundedPoint(point: RecordGeoPoint): GeoPoint = createRoundedPoint(point.latitude, point.longitude)

    fun createRoundedPoint(latitude: Double, longitude: Double): GeoPoint =
        GeoPoint(round(latitude), round(longitude))

    /**
     * Scales up, rounds half up to a long, then scales back. For example, 12.345678951 becomes
     * 123456789.51, which rounds to 123456790 and returns 12.345679. A NaN coordinate makes
     * roundToLong throw.
     */
    private fun round(value: Double): Double = (value * COORDINATE_SCALE).roundToLong() / COORDINATE_SCALE
}
