/*
 * Holds the inflated layout and its osmdroid MapView. createView must be called first, because it
 * sets the lateinit fields that every other method reads. It also sets up tiles and gestures.
 * Loaded GeoJSON is added as SelectableFolderOverlay wrappers, and zooming uses the bounds of the
 * first such overlay. Lifecycle calls are passed straight to the map.
 */
package com.lanberix.streamline.ui.fragments.geojsonfield

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import com.lanberix.streamline.R
import com.lanberix.streamline.ui.fragments.geojsonview.MapViewOsmDroid
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable.SelectableFolderOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJson
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

class GeoJsonFieldUI {
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var mapView: MapView

    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_geojson_field, container, false)
        initViews(rootView)
        return rootView
    }

    private fun initViews(rootView: View) {
        initMapView(rootView)
        drawerLayout = rootView.findViewById(R.id.drawer_layout)
    }

    private fun initMapView(rootView: View) {
        mapView = rootView.findViewById(R.id.map)
        mapView.apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            // The built-in zoom buttons are hidden, so zooming is left to multi-touch gestures and
            // zoomToGeoJsonBounds.
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        }
    }

    fun addGeoJsonAndZoom(geoJson: GeoJson) {
        // Earlier overlays are not removed, so calling this twice stacks two wrappers. invalidate
        // asks the map to redraw with the new overlay.
        mapView.overlays.add(SelectableFolderOverlay(geoJson.builtOverlay))
        mapView.invalidate()
    }

    fun zoomToGeoJsonBounds() {
        // post queues the zoom on the map's UI thread instead of running it at once; the overlay
        // lookup happens when the queued block runs.
        mapView.post {
            val folderOverlay = getWrappedFolderOverlay()
            // The second argument, false, turns off animation, so the map jumps to the bounding
            // box.
            mapView.zoomToBoundingBox(
                    folderOverlay?.bounds,
                    false
            )
        }
    }

    // First SelectableFolderOverlay on the map, or null if none was added yet
    private fun getWrappedFolderOverlay(): SelectableFolderOverlay? {
        mapView.overlays.forEach { overlay ->
            if (overlay is SelectableFolderOverlay) {
                return overlay
            }
        }
        return null
    }

    fun onResume() {
        mapView.onResume()
    }

    fun onPause() {
        mapView.onPause()
    }

    fun initGeoJson(geoJson: GeoJson) {
        // The GeoJSON object receives a MapViewOsmDroid wrapper around this map, not the MapView
        // itself. mapView must already be set by createView.
        geoJson.setMapView(MapViewOsmDroid(mapView))
    }
}
