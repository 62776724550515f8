/*
 * Shows an osmdroid map in a dialog with a single marker and returns the marked point as a
 * Location. In edit mode a single tap moves the marker and replaces pickedLocation, which is the
 * dialog's value. In read-only mode taps are passed through untouched and the positive button is
 * hidden. The map is built only once, so setZoomLevel and setReadOnly take effect only if called
 * before the first getContentView.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.Context;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;

public class PickLocationDialog extends SimpleDialogFragment {

    protected Context context;
    protected MapView mapView;
    protected Location pickedLocation;
    protected int zoomLevel = 0;
    boolean readOnly;


    public PickLocationDialog(Context context, Location initialPick) {
        super(PickLocationDialog.class);
        // Injection runs before l10n is used for the title and button texts below.
        DependencyInjector.injectDependency(this);

        this.context = context;
        // Without an initial pick the value starts as an empty Location at latitude and longitude
        // 0.
        this.pickedLocation = (initialPick == null ? new Location("") : initialPick);

        setTitle(l10n.getStringFor(R.string.pick_location_dialog_title));
        setNegativeButtonText(l10n.getStringFor(R.string.no));
        setPositiveButtonText(l10n.getStringFor(R.string.yes));
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    protected Object getSelectedValue() {
        return pickedLocation;
    }

    @Override
    public View getContentView() {
        if (mapView == null) {
            mapView = new MapView(context);
            // need this to show zoom buttons
            mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);

            // readOnly is read only at this first build.
            if (readOnly) {
                // pick button is not necessary in read only map dialog
                buttonPositive.setVisibility(View.GONE);
            }

            // and one pickOverlay
            PickOverlay pickOverlay = new PickOverlay(mapView);
            pickOverlay.setIcon(context.getResources().getDrawable(R.drawable.ic_map_marker_red));
            mapView.getOverlayManager().add(pickOverlay);

            // set zoom level
            double zoom = zoomLevel <= 0 ? mapView.getMaxZoomLevel() - 12 : zoomLevel;
            mapView.getController().setZoom(zoom);
            // The centering runs 200 ms later and reads pickedLocation at that moment, not at post
            // time.
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapView.getController().setCenter(new GeoPoint(pickedLocation));
                }
            }, 200);
        }

        return mapView;
    }

    @Override
    protected boolean disableScrollView() {
        return true;
    }

    @Override
    protected boolean removePadding() {
        return true;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    protected void injectDependencies() {
    }

    final class PickOverlay extends Marker {

        public PickOverlay(MapView mapView) {
            super(mapView);

            // No info window is set, so tapping the marker opens no bubble. The centre-bottom
            // anchor puts the icon's lower tip on the point.
            setInfoWindow(null);
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            updateMarkerPosition();
        }

        protected void updateMarkerPosition() {
            setPosition(new GeoPoint(pickedLocation));
            // The outer map is already assigned here, because the overlay is only created inside
            // getContentView.
            PickLocationDialog.this.mapView.invalidate();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e, final MapView mapView) {
            if (readOnly) {
                return super.onSingleTapConfirmed(e, mapView);
            }

            final Projection projection = mapView.getProjection();
            // The tap's screen pixel is converted to map coordinates through the current
            // projection.
            IGeoPoint loc = projection.fromPixels((int) e.getX(), (int) e.getY());

            // A new Location is created instead of editing the old one, so the initialPick object
            // passed in keeps its coordinates.
            pickedLocation = new Location("");
            pickedLocation.setLatitude(loc.getLatitude());
            pickedLocation.setLongitude(loc.getLongitude());

            updateMarkerPosition();

            return super.onSingleTapConfirmed(e, mapView);
        }
    }
}
