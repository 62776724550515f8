// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.clustering.MarkerClusterer (bonuspack is
// served by no registry here): an osmdroid overlay holding markers; at each new zoom level it groups
// them into clusters (clusterer), gives each cluster a marker (renderer), draws those markers and
// hands touches to them.
package org.osmdroid.bonuspack.clustering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

public abstract class MarkerClusterer extends Overlay {

    protected static final int FORCE_CLUSTERING = -1;

    protected ArrayList<Marker> mItems = new ArrayList<>();
    protected ArrayList<StaticCluster> mClusters = new ArrayList<>();
    protected Bitmap mClusterIcon;
    protected int mLastZoomLevel;

    public MarkerClusterer() {
        super();
        mLastZoomLevel = FORCE_CLUSTERING;
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    public ArrayList<Marker> getItems() {
        return mItems;
    }

    /** The background of each cluster marker. */
    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    /** Makes the next draw cluster again. */
    public void invalidate() {
        mLastZoomLevel = FORCE_CLUSTERING;
    }

    public abstract ArrayList<StaticCluster> clusterer(MapView mapView);

    public abstract Marker buildClusterMarker(StaticCluster cluster, MapView mapView);

    public abstract void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView);

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        int zoomLevel = (int) mapView.getZoomLevelDouble();
        if (zoomLevel != mLastZoomLevel && !mapView.isAnimating()) {
            mClusters = clusterer(mapView);
            renderer(mClusters, canvas, mapView);
            mLastZoomLevel = zoomLevel;
        }
        for (StaticCluster cluster : mClusters) {
            Marker marker = cluster.getMarker();
            if (marker != null) {
                marker.draw(canvas, mapView.getProjection());
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            Marker marker = mClusters.get(i).getMarker();
            if (marker != null && marker.onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            Marker marker = mClusters.get(i).getMarker();
            if (marker != null && marker.onLongPress(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            Marker marker = mClusters.get(i).getMarker();
            if (marker != null && marker.onTouchEvent(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
