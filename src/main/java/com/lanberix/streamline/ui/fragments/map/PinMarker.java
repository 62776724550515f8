/*
 * osmdroid marker built from a Pin. It copies the title and places itself at the pin's point, with
 * latitude clamped to the Web Mercator limits. It forwards taps and touches to a
 * PinEventsListener; with no listener, clicks and touches keep the default marker behavior.
 */
package com.lanberix.streamline.ui.fragments.map;

import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class PinMarker extends Marker {

    private Pin pin;

    /**
     * Web Mercator latitude limit; points beyond it cannot be projected, so latitudes are clamped
     * to plus or minus this value.
     */
    private static final double MAX_LATITUDE = 85.05112877980658;
    private static final double MIN_LATITUDE = -85.05112877980658;

    private PinEventsListener listener;

    public PinMarker(MapView mapView, Pin pin) {
        super(mapView);
        this.pin = pin;

        setTitle(pin.title);
        // Without a point the marker keeps its default position.
        if (pin.geoPoint != null) {
            GeoPoint validGeoPoint = makeValidOSMGeoPoint(pin);
            setPosition(validGeoPoint);
        }
    }

    private GeoPoint makeValidOSMGeoPoint(Pin pin) {
        double latitude = pin.geoPoint.getLatitude();
        double longitude = pin.geoPoint.getLongitude();
        // Example: a latitude of 89.0 becomes 85.0511…, and -90 becomes -85.0511…; longitude is
        // passed on unchanged.
        latitude = latitude > MAX_LATITUDE ? MAX_LATITUDE : latitude < MIN_LATITUDE ? MIN_LATITUDE : latitude;
        return new GeoPoint(latitude, longitude);
    }

    public Pin getPin() {
        return pin;
    }

    public void setListener(final PinEventsListener listener) {
        this.listener = listener;
        if (listener != null) {
            setOnMarkerClickListener(new PinClickListener(listener));
        }
    }

    private static class PinClickListener implements OnMarkerClickListener {

        private final PinEventsListener listener;

        public PinClickListener(PinEventsListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            listener.onPinClick();
            // Returning true marks the click as handled, so the default click behavior does not
            // run.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (listener == null) {
            return super.onTouchEvent(event, mapView);
        }

        final MapView map = mapView;
        // The hit test decides whether the touch falls on this marker; only such touches are
        // reported.
        boolean isTouchSector = hitTest(event, map);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isTouchSector) {
                    listener.onPinStartTouch();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isTouchSector) {
                    listener.onPinEndTouch();
                }
                break;
            }
        }

        // Events always go on to the base class, so the listener callbacks never consume them.
        return super.onTouchEvent(event, mapView);
    }
}
