/*
 * Abstract base for map screens built on an osmdroid MapView. It sets up the view and keeps
 * overlays in a map from string tag to overlay list. It offers helpers to show pins, clusters, the
 * user's position, routes and GeoJSON shapes. Overlays added through showOverlayOnMap or the
 * removeOld helpers go both into the tag map and onto the map view, so tag-based removal can find
 * them later. Position comes from the positions repository, the tracking zoom from the config
 * provider and tiles from the map cache provider; camera moves and route results are posted to the
 * view so they run on the UI thread.
 */
package com.lanberix.streamline.ui.fragments.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.comap.ClusterMaker;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.MapCacheProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MapCacheProviderImpl;
import com.lanberix.streamline.core.entity.geo_json.GeoJSONFeature;
import com.lanberix.streamline.core.entity.geo_json.GeoJSONFeatureCollection;
import com.lanberix.streamline.core.entity.geo_json.GeoJSONStyler;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public abstract class MapFragment extends AboveFragment implements OSMView {

    /**
     * Tag grouping the marker for the user's own position; addMyPositionToMap replaces whatever is
     * stored under it.
     */
    protected static final String KEY_OVERLAY_MY_POSITIONS = "my_positions";
    /**
     * Tag grouping route polylines; routes accumulate under it until clearRoads removes them all.
     */
    protected static final String KEY_OVERLAY_ROADS = "roads";

    protected PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    private MapCacheProvider mapCacheProvider = DependencyInjector.getInstance(MapCacheProviderImpl.class);

    /**
     * Tag to overlays owned by this fragment; a list is created on first use and emptied, not
     * removed, when cleared.
     */
    protected HashMap<String, List<Overlay>> overlays = new HashMap<>(4);

    protected MapView mapView;

    public MapFragment() {
        super(MapFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.map);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        // Inflated with no parent; the returned view is attached by the fragment framework.
        View view = inflater.inflate(R.layout.map_fragment, null);
        mapView = (MapView) view.findViewById(R.id.map);

        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
        mapView.setMultiTouchControls(true);
        mapView.setMinZoomLevel(mapView.getMinZoomLevel());

        ViewUtils.getImageView(view, R.id.myLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.toInfo("'My location' btn clicked");
                showMyPosition();
            }
        });

        ViewUtils.getImageView(view, R.id.clearRoads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.toInfo("'Clear roads' btn clicked");
                clearRoads();
            }
        });

        // Tiles come from the cache provider rather than the library's default source.
        mapView.setTileSource(mapCacheProvider.getTileSource());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts centered at 0,0 with zoom 15 until a position or pins are shown.
        mapView.getController().setCenter(new GeoPoint(0.0, 0.0));
        mapView.getController().setZoom(15.0);
        mapView.invalidate();
    }

    @Override
    public void removeAllOverlaysFromMap() {
        // Only the map view entries are removed; the tag lists stay filled, so the same overlays
        // can still be found and cleared later.
        if (overlays != null) {
            for (String key : overlays.keySet()) {
                removeOverlaysFromMap(key);
            }
        }
        mapView.invalidate();
    }

    @Override
    public void removeOverlaysFromMap(String tag) {
        List<Overlay> list = overlays.get(tag);
        if (list == null) {
            return;
        }
        // Removes only from the view; the cached list stays intact.
        mapView.getOverlayManager().removeAll(list);
        mapView.invalidate();
    }

    protected void removeOverlaysFromCache(String tag) {
        List<Overlay> overlayList = overlays.get(tag);
        if (overlayList == null) {
            return;
        }

        // Clears the list in place, keeping the key with an empty list.
        overlays.get(tag).clear();
    }

    @Override
    public void removeOverlaysFully(String tag) {
        // Removing from the view must come first, because removeOverlaysFromMap reads the cached
        // list to know what to take off.
        removeOverlaysFromMap(tag);
        removeOverlaysFromCache(tag);
    }

    @Override
    public MapView getMapView() {
        return mapView;
    }

    @Override
    public void showOverlayOnMap(String tag, Overlay overlay) {
        // Overlays under a tag accumulate; callers wanting a single overlay per tag use
        // removeOldAndShowOverlayOnMap.
        if (overlays.get(tag) == null) {
            overlays.put(tag, new ArrayList<Overlay>(2));
        }
        overlays.get(tag).add(overlay);
        mapView.getOverlayManager().add(overlay);
        mapView.invalidate();
    }

    protected void removeOldAndShowOverlayOnMap(String tag, Overlay overlay) {
        removeOverlaysFully(tag);
        showOverlayOnMap(tag, overlay);
    }

    /**
     * Replaces whatever is under the tag with one marker freshly built from the pin.
     */
    protected void removeOldAndShowPinOnMap(String tag, Pin pin) {
        Marker marker = pin.makeMarker();
        removeOldAndShowOverlayOnMap(tag, marker);
    }

    protected void removeOldAndShowPinsOnMap(String tag, List<Pin> pins, int clusterColor, ClusterMaker.ClusterClickListener clickListener) {
        MarkerClusterer s = makeClusterMaker(pins, clusterColor, clickListener);
        removeOldAndShowOverlayOnMap(tag, s);
    }

    /**
     * Builds a clusterer holding one new marker per pin, with a 48dp circular icon in the given
     * color; the clusterer itself is the overlay callers add or cache.
     */
    protected MarkerClusterer makeClusterMaker(List<Pin> pins, int clusterColor, ClusterMaker.ClusterClickListener clickListener) {
        ClusterMaker clusterer = new ClusterMaker(getActivity());
        int size = getResources().getDimensionPixelSize(R.dimen.dp48);
        Bitmap bitmap = makeClusterIcon(clusterColor, size);
        clusterer.setIcon(bitmap);
        clusterer.setColor(clusterColor);
        clusterer.setClickListener(clickListener);

        for (Pin pin : pins) {
            Marker marker = pin.makeMarker();
            clusterer.add(marker);
        }
        return clusterer;
    }

    protected Bitmap makeClusterIcon(int fillColor, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.dp1);
        float center = size / 2f;
        // The fill radius leaves two stroke widths of margin and the ring sits one stroke width
        // further out. With size 48 and stroke 1: center 24, disc radius 22, ring centered on
        // radius 23, so the drawing stays inside the 48 by 48 bitmap.
        float radius = center - (strokeWidth * 2);
        canvas.drawCircle(center, center, radius, fillPaint);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(fillColor);
        canvas.drawCircle(center, center, radius + strokeWidth, strokePaint);

        return bitmap;
    }

    protected void removeOldAndAddPinsToCache(String tag, List<Pin> pins, int clusterColor, ClusterMaker.ClusterClickListener clickListener) {
        MarkerClusterer s = makeClusterMaker(pins, clusterColor, clickListener);
        removeOldAndAddOverlayToCache(tag, s);
    }

    /**
     * Records the overlay under the tag without adding it to the map view; earlier overlays for
     * the tag are dropped from the cache only, so any already on the view stay there.
     */
    protected void removeOldAndAddOverlayToCache(String tag, Overlay overlay) {
        removeOverlaysFromCache(tag);
        if (overlays.get(tag) == null) {
            overlays.put(tag, new ArrayList<Overlay>(2));
        }
        overlays.get(tag).add(overlay);
    }

    // =========================================================================
    // ====================== My position ======================================

    public void showMyPosition() {
        // Shows and centers on the user's marker with no extra pins.
        zoomToMyPositionWithPins(null);
    }

    public void zoomToMyPositionWithPins(List<Pin> pins) {
        zoomToMyPositionWithPins(pins, true);
    }

    public void zoomToMyPositionWithPins(List<Pin> pins, boolean zoomed) {
        zoomToMyPositionWithPins(pins, zoomed, null);
    }


    /**
     * Places the user's marker when a position is known and, if zoomToPins is true, frames it
     * together with the pins or centers on it alone; without a position it centers on the first
     * pin. The listener is called when the camera change starts.
     */
    public void zoomToMyPositionWithPins(List<Pin> pins, boolean zoomToPins, ZoomListener zoomListener) {
        GeoPoint myPosition = getMyPoint();

        // Both coordinates must be nonzero; a zero in either is treated as no position available.
        boolean isMyLocationFound = myPosition.getLatitude() != 0 && myPosition.getLongitude() != 0;
        if (isMyLocationFound) {
            Pin myPositionPin = addMyPositionToMap(myPosition);

            // With zoomToPins false the marker is still placed but the camera stays where it is.
            if (!zoomToPins) {
                return;
            }

            if (pins != null && !pins.isEmpty()) {
                zoomToPins(myPositionPin, pins, zoomListener);
            } else {
                animateToAndZoom(myPosition, zoomListener);
            }
        } else if (pins != null && !pins.isEmpty() && zoomToPins) {
            // Without a known position only the first pin is used, at the tracking zoom, instead
            // of fitting all pins.
            animateToAndZoom(pins.get(0).getGeoPoint(), zoomListener);
        }
    }

    protected Pin addMyPositionToMap(GeoPoint myPoint) {
        Pin pin = new Pin(getActivity(), mapView, R.drawable.ic_map_marker_radius_32dp_blue, myPoint);
        removeOldAndShowPinOnMap(KEY_OVERLAY_MY_POSITIONS, pin);
        return pin;
    }

    protected GeoPoint getMyPoint() {
        Position position = positionsRepository.getActualPosition();
        return new GeoPoint(position.getLatitude(), position.getLongitude());
    }

    public  static final String KEY_TRACKING_ZOOM = "tracking_zoom";
    protected void animateToAndZoom(final IGeoPoint geoPoint, final ZoomListener zoomListener) {
        // Configured tracking zoom; -1 or any value up to 0 falls back to 12 below the map's
        // maximum zoom, e.g. 8 when the maximum is 20.
        final int zoom = configProvider.getIntBy(KEY_TRACKING_ZOOM, -1);
        // Runs on the UI thread 200 ms later; the zoom level is applied before the animation to
        // the point starts.
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                double zoomLevel = zoom > 0
                        ? zoom
                        : (mapView.getMaxZoomLevel() - 12);
                mapView.getController().setZoom(zoomLevel);
                mapView.getController().animateTo(geoPoint);
                if (zoomListener != null) {
                    zoomListener.onZoomStarted();
                }
            }
        }, 200);
    }

    public void showMyPositionAtStreetLevel() {
        final GeoPoint myPoint = getMyPoint();

        // Same nonzero rule as zoomToMyPositionWithPins, but this shows a warning toast when no
        // position is known.
        boolean isMyLocationFound = myPoint.getLatitude() != 0 && myPoint.getLongitude() != 0;
        if (isMyLocationFound) {
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMyPositionToMap(myPoint);
                    // Always uses 12 below the maximum zoom, ignoring the configured tracking
                    // zoom.
                    mapView.getController().setZoom(mapView.getMaxZoomLevel() - 12);
                    mapView.getController().animateTo(myPoint);
                }
            }, 200);
        } else {
            toastProvider.showWarning(l10n.getStringFor(R.string.location_unavailable_message));
        }
    }

    protected void zoomToPins(Pin myPositionPin, List<Pin> pins, ZoomListener zoomListener) {
        // Copies the list so the caller's pins are not changed when the user's marker joins the
        // frame.
        List<Pin> pinsWithMyPosition = new ArrayList<>(pins);
        pinsWithMyPosition.add(myPositionPin);
        zoomToPins(pinsWithMyPosition, zoomListener);
    }

    protected void zoomToPins(List<Pin> pins) {
        zoomToPins(pins, null);
    }

    /**
     * Fits the camera to the bounding box of all pins in integer microdegree (E6) coordinates;
     * expects at least one pin, which replaces the sentinel start values.
     */
    protected void zoomToPins(List<Pin> pins, final ZoomListener zoomListener) {
        int north = Integer.MIN_VALUE;
        int south = Integer.MAX_VALUE;
        int east = Integer.MIN_VALUE;
        int west = Integer.MAX_VALUE;

        for (Pin point : pins) {
            north = Math.max(point.getGeoPoint().getLatitudeE6(), north);
            south = Math.min(point.getGeoPoint().getLatitudeE6(), south);
            east = Math.max(point.getGeoPoint().getLongitudeE6(), east);
            west = Math.min(point.getGeoPoint().getLongitudeE6(), west);
        }

        // Spans are 1.5 times the box so pins do not sit on the screen edge. Example: latitudes
        // 10.0 and 10.2 give E6 values 10000000 and 10200000, a span of 300000 (0.3 degrees) and a
        // center latitude of 10100000.
        final int latitudeSpanE6 = (int) (Math.abs(north - south) * 1.5);
        final int longitudeSpanE6 = (int) (Math.abs(east - west) * 1.5);
        // This GeoPoint constructor takes E6 integers, matching the values above.
        final GeoPoint center = new GeoPoint((north + south) / 2, (east + west) / 2);

        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.getController().zoomToSpan(latitudeSpanE6, longitudeSpanE6);
                mapView.getController().animateTo(center);
                if (zoomListener != null) {
                    zoomListener.onZoomStarted();
                }
            }
        }, 200);
    }

    public interface ZoomListener {
        public void onZoomStarted();
    }


    // =========================================================================
    // ================ Draw road ==============================================

    protected void clearRoads() {
        removeOverlaysFully(KEY_OVERLAY_ROADS);
    }

    /**
     * Routes from the user's current position to the given point; the camera moves to the user at
     * once while the route is fetched in the background.
     */
    public void drawRoad(final GeoPoint droppedPinPoint) {
        GeoPoint myPoint = getMyPoint();

        ArrayList<GeoPoint> wayPoints = new ArrayList<>(2);
        wayPoints.add(myPoint);
        wayPoints.add(droppedPinPoint);

        drawRoad(wayPoints);
        mapView.getController().animateTo(myPoint);
    }

    public void drawRoad(ArrayList<GeoPoint> wayPoints) {
        // Each call starts a new thread; results may arrive in any order and each adds its own
        // polyline under the roads tag.
        new DrawRoadTask(wayPoints).start();
    }

    /**
     * Background thread that requests a route from OSRM and hands the resulting polyline to the UI
     * thread.
     */
    final class DrawRoadTask extends Thread {
        ArrayList<GeoPoint> wayPoints;

        public DrawRoadTask(ArrayList<GeoPoint> wayPoints) {
            this.wayPoints = wayPoints;
        }

        @Override
        public void run() {
            RoadManager roadManager = new OSRMRoadManager(getActivity());
            // Network request that blocks this thread, which is why it runs off the UI thread.
            Road road = roadManager.getRoad(wayPoints);
            final Polyline roadOverlay = RoadManager.buildRoadOverlay(road);

            // The overlay is posted only while the map view exists and still has a parent, so a
            // closed screen gets no route.
            if (mapView != null && mapView.getParent() != null) {
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        showOverlayOnMap(KEY_OVERLAY_ROADS, roadOverlay);
                    }
                });
            }
        }


    }

    // =========================================================================
    // ================ GeoJSON ================================================

    protected void showGeoJSON(String json) {
        KmlDocument kmlDocument = new KmlDocument();

        // The JSON is split: filteredJSON goes to the KML parser, while circles are kept apart and
        // drawn as polygons below.
        GeoJSONFeatureCollection featureCollection = Converter.fromJSON(GeoJSONFeatureCollection.class, json);

        kmlDocument.parseGeoJSON(featureCollection.filteredJSON);
        GeoJSONStyler newStyler = new GeoJSONStyler(getActivity(), mapView);
        Overlay overlay = kmlDocument.mKmlRoot.buildOverlay(mapView, null, newStyler, kmlDocument);
        // Added straight to the view's overlay list, not under a tag, so tag-based removal such as
        // removeAllOverlaysFromMap does not take these shapes off.
        mapView.getOverlays().add(overlay);

        // add circles
        for (GeoJSONFeature circle : featureCollection.circles) {
            addCircleOnMap(circle);
        }
        mapView.invalidate(); // redraw map
    }

    /**
     * Draws one circle feature as a polygon approximating a circle around its center, with an info
     * bubble when the feature has a name.
     */
    private void addCircleOnMap(final GeoJSONFeature feature) {
        Polygon circle = new Polygon(mapView);
        // GeoJSON stores coordinates as longitude then latitude, so index 1 is latitude.
        final GeoPoint center = new GeoPoint(feature.geometry.coordinates[1], feature.geometry.coordinates[0]);
        // pointsAsCircle takes the radius in meters.
        List<GeoPoint> circlePoint = Polygon.pointsAsCircle(center, feature.geometry.radius);
        circle.setPoints(circlePoint);

        circle.setFillColor(feature.getFillColorWithOpacity());
        circle.setStrokeColor(feature.geStrokeColorWithOpacity());
        // Stroke width defaults to 2 when the feature gives none.
        Float strokeWidth = feature.properties.strokeWidth == null ? 2.0F : feature.properties.strokeWidth.floatValue();
        circle.setStrokeWidth(strokeWidth);

        if (!TextUtils.isEmpty(feature.properties.name)) {
            circle.setInfoWindow(new InfoWindow(R.layout.custom_bubble, mapView) {
                @Override
                public void onOpen(Object o) {
                    ViewUtils.getTextView(mView, R.id.title).setText(feature.properties.name);

                    // The bubble layout's road button is hidden for circles; only the title and
                    // close button are used.
                    ViewUtils.setVisible(ViewUtils.getSimpleView(mView, R.id.drawRoad), false);

                    ViewUtils.getSimpleView(mView, R.id.close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                        }
                    });
                }

                @Override
                public void onClose() {
                }
            });
        }

        mapView.getOverlays().add(circle);
    }


    // =========================================================================
    // ================ Utils ==================================================

    protected IGeoPoint makeGeoPointFromPixels(int equationPointX, int equationPointY) {
        // Converts screen pixels to a geographic point with the map's current projection, so the
        // result depends on the present zoom and scroll.
        return mapView.getProjection().fromPixels(equationPointX, equationPointY);
    }

    /**
     * Runs the task once the map view has a nonzero height; does nothing if the fragment has no
     * view.
     */
    protected void runOnUIWhenMapIsDrawn(Runnable runnable) {
        View view = getView();
        if (view != null) {
            view.post(new WhenMapIsDrawnTask(runnable));
        }
    }

    /**
     * Polls every 200 ms until the map has been laid out, then posts the task; it stops silently
     * if the fragment is detached or its view is gone.
     */
    final class WhenMapIsDrawnTask implements Runnable {
        Runnable runnable;

        public WhenMapIsDrawnTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            View view = getView();

            if (mapView == null || view == null || !isAdded()) {
                return;
            }

            if (mapView.getHeight() <= 0) {
                view.postDelayed(this, 200);
            } else {
                view.post(runnable);
            }
        }
    }
}
