/*
 * Shades the whole map in the map_loading colour except a clear rectangle over the area the map
 * showed at its last sync. Each draw paints the shade into an offscreen bitmap, cuts the hole with
 * a CLEAR-mode paint, then copies the bitmap onto the map canvas. The hole's corners come from the
 * bounding box of the last synced projection, turned into pixels with the current projection, so
 * the hole follows the map as it pans and zooms. Touches also go to a gesture detector: a single
 * tap closes the legend or the details view, unless touch listening has been switched off.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;

import com.lanberix.streamline.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Shades the map everywhere except the area of the last synced projection
 */
final class SyncedAreaOverlay extends Overlay {
    private Paint paint;
    private Bitmap bitmap;
    private Canvas tempCanvas;
    /**
     * With the CLEAR transfer mode, every pixel this paint covers becomes fully transparent in the
     * target bitmap, so the map shows through.
     */
    private Paint transparentPaint;
    private GeoPoint northWest;
    private GeoPoint southEast;
    /**
     * Reused as the output for both toPixels calls, so it is overwritten each time it is used.
     */
    private Point point;
    private Paint emptyPaint;
    private Projection currentProjection;
    CustomObjectMapView coMapView;
    GestureDetectorCompat gestureDetector;
    /**
     * Checked both before feeding the detector and again inside onSingleTapUp.
     */
    boolean listenTouchEvents = true;

    public SyncedAreaOverlay(Context context, CustomObjectMapView mapView) {
        super(context);
        this.coMapView = mapView;

        paint = new Paint();
        Resources resources = context.getResources();
        paint.setColor(ResourcesCompat.getColor(resources, R.color.map_loading, null));

        transparentPaint = new Paint();
        transparentPaint.setColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null));
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        point = new Point();
        emptyPaint = new Paint();

        gestureDetector = new GestureDetectorCompat(context, new SyncedAreaOverlay.GestureListener());
    }

    @Override
    public void draw(Canvas c, MapView osmv, boolean shadow) {
        int w = c.getWidth();
        int h = c.getHeight();

        // The shade and hole are built in a new bitmap the size of the target canvas on each draw.
        // The CLEAR paint then erases only this bitmap, not the map tiles already drawn on c.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tempCanvas = new Canvas(bitmap);

        tempCanvas.drawRect(0, 0, tempCanvas.getWidth(), tempCanvas.getHeight(), paint);

        // With no synced projection yet, the shade covers the entire canvas with no hole.
        Projection lastSyncedProjection = coMapView.getLastSyncedProjection();
        if (lastSyncedProjection != null) {
            double latNorth = lastSyncedProjection.getBoundingBox().getLatNorth();
            double latSouth = lastSyncedProjection.getBoundingBox().getLatSouth();
            double lonWest = lastSyncedProjection.getBoundingBox().getLonWest();
            double lonEast = lastSyncedProjection.getBoundingBox().getLonEast();

            // The two geographic corners of the synced area: the top-left and bottom-right of its
            // bounding box.
            northWest = new GeoPoint(latNorth, lonWest);
            southEast = new GeoPoint(latSouth, lonEast);
            currentProjection = coMapView.getCurrentProjection();

            // toPixels writes into the shared point, so left and top must be copied out before the
            // second call overwrites it.
            currentProjection.toPixels(northWest, point);
            int left = point.x;
            int top = point.y;

            currentProjection.toPixels(southEast, point);
            tempCanvas.drawRect(left, top, point.x, point.y, transparentPaint);
        }

        // Drawn at the origin with a default paint, so the shade blends normally over the map and
        // the cleared hole leaves the map visible.
        c.drawBitmap(bitmap, 0, 0, emptyPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        if (listenTouchEvents)
            gestureDetector.onTouchEvent(e);
        // The detector's result is ignored, and the return value comes only from the base overlay.
        return super.onTouchEvent(e, mapView);
    }

    public void forbidListenTouchEvents() {
        listenTouchEvents = false;
    }

    public void startListenTouchEvents() {
        listenTouchEvents = true;
    }

    final class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Repeats the flag check, so taps are ignored once listening is forbidden.
            if (!listenTouchEvents)
                return false;

            // The legend takes priority: if both the legend and the details view are open, one tap
            // closes only the legend. Every path returns false, so the tap is never consumed.
            if (coMapView.isLegendShown())
                coMapView.hideLegend();
            else if (coMapView.isDetailsViewShown())
                coMapView.hideDetailsView();
            else return false;

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

}
