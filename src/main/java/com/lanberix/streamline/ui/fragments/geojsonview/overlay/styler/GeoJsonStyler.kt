/*
 * Styles osmdroid overlays built from a parsed GeoJSON document by passing each point, line string
 * and polygon callback to a matching styler, which reads style properties from the placemark's
 * extended data. One instance of each styler is created with this object and reused for every
 * feature, so the polyline and polygon stylers keep the last placemark they styled in their
 * fields. Tracks and generic features are left as the renderer built them.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler

import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker.MapProjection
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker.MarkerStyler
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker.MarkerStylerImpl
import org.osmdroid.bonuspack.kml.KmlFeature
import org.osmdroid.bonuspack.kml.KmlLineString
import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.bonuspack.kml.KmlPoint
import org.osmdroid.bonuspack.kml.KmlPolygon
import org.osmdroid.bonuspack.kml.KmlTrack
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/**
 * Geo Json style sheet implementation.
 * This implementation just observes style properties from Geo Json file, and creates style from it.
 */
class GeoJsonStyler : KmlFeature.Styler {
    /**
     * Called for every feature and left empty, because styling is applied per geometry by the
     * callbacks below.
     */
    override fun onFeature(
        overlay: Overlay,
        kmlFeature: KmlFeature,
    ) {
        // Nothing.
    }

    private val markerStyler: MarkerStyler = MarkerStylerImpl()

    private val polylineStyler: PolylineStyler = PolylineStylerImpl()

    private val polygonStyler: PolygonStyler = PolygonStylerImpl()

    /**
     * A helper method to set [MapProjection].
     */
    fun setMapProjection(projection: MapProjection) = markerStyler.setMapProjection(projection)

    override fun onPoint(
        marker: Marker,
        kmlPlacemark: KmlPlacemark,
        kmlPoint: KmlPoint,
    ) = markerStyler.apply(marker = marker, kmlPlacemark = kmlPlacemark)

    override fun onLineString(
        polyline: Polyline,
        kmlPlacemark: KmlPlacemark,
        kmlLineString: KmlLineString,
    ) = polylineStyler.apply(polyline, kmlPlacemark)

    override fun onPolygon(
        polygon: Polygon,
        kmlPlacemark: KmlPlacemark,
        kmlPolygon: KmlPolygon,
    ) = polygonStyler.apply(polygon, kmlPlacemark)

    override fun onTrack(
        polyline: Polyline,
        kmlPlacemark: KmlPlacemark,
        kmlTrack: KmlTrack,
    ) = Unit // Nothing

    /**
     * Only the marker styler is released, matching setMapProjection, which also reaches only that
     * styler.
     */
    fun release() {
        markerStyler.release()
    }
}
