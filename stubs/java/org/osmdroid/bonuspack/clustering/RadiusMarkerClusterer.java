// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer
// (bonuspack is served by no registry here): clusters the markers that lie within a radius (in
// screen pixels) of a first marker, up to a maximum zoom level; a cluster of one shows its own
// marker, a larger one a marker with the cluster icon and the count written on it.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.Iterator;

public class RadiusMarkerClusterer extends MarkerClusterer {

    protected int mMaxClusteringZoomLevel = 17;
    protected int mRadiusInPixels = 100;
    protected double mRadiusInMeters;
    protected Paint mTextPaint;
    private ArrayList<Marker> mClonedMarkers;
    public float mAnchorU = Marker.ANCHOR_CENTER;
    public float mAnchorV = Marker.ANCHOR_CENTER;
    public float mTextAnchorU = Marker.ANCHOR_CENTER;
    public float mTextAnchorV = Marker.ANCHOR_CENTER;

    public RadiusMarkerClusterer(Context ctx) {
        super();
        float density = ctx.getResources().getDisplayMetrics().density;
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15 * density);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        // Default cluster icon: a blue disc of 48 dp.
        int size = Math.max(1, Math.round(48 * density));
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xFF3F51B5);
        new Canvas(icon).drawCircle(size / 2f, size / 2f, size / 2f, fill);
        setIcon(icon);
    }

    public void setRadius(int radius) {
        mRadiusInPixels = radius;
    }

    public void setMaxClusteringZoomLevel(int zoom) {
        mMaxClusteringZoomLevel = zoom;
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    @Override
    public ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<>();
        convertRadiusToMeters(mapView);
        mClonedMarkers = new ArrayList<>(mItems);
        while (!mClonedMarkers.isEmpty()) {
            clusters.add(createCluster(mClonedMarkers.get(0), mapView));
        }
        return clusters;
    }

    private void convertRadiusToMeters(MapView mapView) {
        Rect screenRect = mapView.getIntrinsicScreenRect(null);
        int screenWidth = screenRect.right - screenRect.left;
        int screenHeight = screenRect.bottom - screenRect.top;
        BoundingBox box = mapView.getBoundingBox();
        double diagonalInMeters = box.getDiagonalLengthInMeters();
        double diagonalInPixels = Math.sqrt((double) screenWidth * screenWidth + (double) screenHeight * screenHeight);
        double metersInPixel = diagonalInPixels > 0 ? diagonalInMeters / diagonalInPixels : 0;
        mRadiusInMeters = mRadiusInPixels * metersInPixel;
    }

    private StaticCluster createCluster(Marker first, MapView mapView) {
        GeoPoint clusterPosition = first.getPosition();
        StaticCluster cluster = new StaticCluster(clusterPosition);
        cluster.add(first);
        mClonedMarkers.remove(first);
        if (mapView.getZoomLevelDouble() > mMaxClusteringZoomLevel) {
            return cluster;
        }
        Iterator<Marker> it = mClonedMarkers.iterator();
        while (it.hasNext()) {
            Marker neighbour = it.next();
            double distance = clusterPosition.distanceToAsDouble(neighbour.getPosition());
            if (distance <= mRadiusInMeters) {
                cluster.add(neighbour);
                it.remove();
            }
        }
        return cluster;
    }

    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setInfoWindow(null);
        marker.setAnchor(mAnchorU, mAnchorV);
        Bitmap finalIcon = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(finalIcon);
        iconCanvas.drawBitmap(mClusterIcon, 0, 0, null);
        String text = String.valueOf(cluster.getSize());
        int textHeight = (int) (mTextPaint.descent() + mTextPaint.ascent());
        iconCanvas.drawText(text, mTextAnchorU * finalIcon.getWidth(),
                mTextAnchorV * finalIcon.getHeight() - textHeight / 2f, mTextPaint);
        marker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), finalIcon));
        return marker;
    }

    @Override
    public void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView) {
        for (StaticCluster cluster : clusters) {
            if (cluster.getSize() == 1) {
                cluster.setMarker(cluster.getItem(0));
            } else {
                cluster.setMarker(buildClusterMarker(cluster, mapView));
            }
        }
    }
}
