/*
 * Implements the osmdroid bonuspack KmlFeature.Styler so that each placemark turned into an
 * overlay is styled from its extended data keys: fill, stroke, their opacities, stroke-width and
 * name. The bonuspack calls onPoint, onLineString and onPolygon for each geometry kind. These read
 * values through private getters that fall back to the constants below when a key is empty. The
 * Context supplies the marker drawable, and the MapView hosts the info windows built from the
 * placemark name.
 */
package com.lanberix.streamline.core.entity.geo_json;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.bonuspack.kml.KmlLineString;
import org.osmdroid.bonuspack.kml.KmlPlacemark;
import org.osmdroid.bonuspack.kml.KmlPoint;
import org.osmdroid.bonuspack.kml.KmlPolygon;
import org.osmdroid.bonuspack.kml.KmlTrack;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Class to style map objects marked as `KmlPlacemark.class`
 */
public class GeoJSONStyler implements KmlFeature.Styler {
    private static final String KEY_FILL = "fill";
    private static final String KEY_FILL_OPACITY = "fill-opacity";
    private static final String KEY_STROKE = "stroke";
    private static final String KEY_STROKE_OPACITY = "stroke-opacity";
    private static final String KEY_STROKE_WIDTH = "stroke-width";
    private static final String KEY_NAME = "name";
    private Context context;
    /**
     * Used when stroke-width is empty.
     */
    private static final float DEFAULT_STROKE_WIDTH = 2;
    private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
    private MapView mapView;
    private static final double DEFAULT_OPACITY = 0.5;
    /**
     * White at alpha 128. This matches what a fill with no fill-opacity gets through
     * DEFAULT_OPACITY, since round(255*0.5) = 128.
     */
    private static final int DEFAULT_FILL_COLOR = ColorUtils.setAlphaComponent(Color.WHITE, 128);

    public GeoJSONStyler(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * Left empty, so generic features keep the bonuspack's default look.
     */
    @Override
    public void onFeature(Overlay overlay, KmlFeature feature) {
    }

    @Override
    public void onPoint(Marker marker, KmlPlacemark kmlPlacemark,
                        KmlPoint kmlPoint) {
        // Every point marker gets the same red drawable whatever its extended data says; no theme
        // is passed.
        marker.setIcon(ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.ic_map_marker_red, null));
        // Null when the placemark has no name; see makeInfoWindow.
        marker.setInfoWindow(makeInfoWindow(kmlPlacemark));
    }

    @Override
    public void onLineString(Polyline polyline,
                             KmlPlacemark kmlPlacemark, KmlLineString kmlLineString) {
        // Lines take stroke width and color only, since they have no fill.
        polyline.setWidth(getStrokeWidth(kmlPlacemark));
        polyline.setColor(getStrokeColor(kmlPlacemark));
        polyline.setInfoWindow(makeInfoWindow(kmlPlacemark));
    }

    /**
     * Returns null for a null or empty name, so no bubble is built. Otherwise the name is captured
     * as final for the anonymous window.
     */
    private InfoWindow makeInfoWindow(KmlPlacemark kmlPlacemark) {
        final String name = kmlPlacemark.mName;

        if(TextUtils.isEmpty(name)) {
            return null;
        }

        return new InfoWindow(R.layout.custom_bubble, mapView) {
            @Override
            public void onOpen(Object item) {
                // Runs on each open, filling the title inside the inflated custom_bubble view held
                // in mView.
                ViewUtils.getTextView(mView, R.id.title).setText(name);
                // The drawRoad view in the shared bubble layout is hidden for these placemarks.
                ViewUtils.setVisible(ViewUtils.getSimpleView(mView, R.id.drawRoad), false);
                ViewUtils.getSimpleView(mView, R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bubble's close view closes only this window.
                        close();
                    }
                });
            }

            @Override
            public void onClose() {
            }
        };
    }


    @Override
    public void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark,
                          KmlPolygon kmlPolygon) {
        polygon.setStrokeWidth(getStrokeWidth(kmlPlacemark));
        polygon.setStrokeColor(getStrokeColor(kmlPlacemark));
        polygon.setFillColor(getFillColor(kmlPlacemark));
        polygon.setInfoWindow(makeInfoWindow(kmlPlacemark));
    }

    /**
     * Tracks get no styling here and keep the bonuspack defaults.
     */
    @Override
    public void onTrack(Polyline polyline, KmlPlacemark kmlPlacemark, KmlTrack kmlTrack) {
    }

    /**
     * An empty stroke yields opaque black and ignores stroke-opacity. Otherwise, for example,
     * "#FF0000" with no stroke-opacity gets alpha 128.
     */
    private int getStrokeColor(KmlPlacemark kmlPlacemark) {
        String color = kmlPlacemark.getExtendedData(KEY_STROKE);
        if (TextUtils.isEmpty(color)) {
            return DEFAULT_STROKE_COLOR;
        } else {
            return getColorWithOpacity(color, getOpacity(kmlPlacemark, KEY_STROKE_OPACITY));
        }
    }

    private double getOpacity(KmlPlacemark kmlPlacemark, String key) {
        String opacity = kmlPlacemark.getExtendedData(key);
        // Text that is not a number makes parseDouble throw NumberFormatException, and no range
        // check is applied.
        return TextUtils.isEmpty(opacity) ? DEFAULT_OPACITY : Double.parseDouble(opacity);
    }

    private int getColorWithOpacity(String color, double opacity) {
        int fillColor = Color.parseColor(color);
        // Alpha is round(255*opacity), so 0.4 gives 102. Opacity must stay within 0..1, because
        // ColorUtils.setAlphaComponent throws for alpha outside 0..255, and Color.parseColor
        // throws for unknown color text.
        return ColorUtils.setAlphaComponent(fillColor, Long.valueOf(Math.round(255 * opacity)).intValue());
    }

    private int getFillColor(KmlPlacemark kmlPlacemark) {
        String color = kmlPlacemark.getExtendedData(KEY_FILL);
        // An empty fill falls back to DEFAULT_FILL_COLOR; otherwise fill-opacity is applied,
        // defaulting to 0.5.
        if (TextUtils.isEmpty(color)) {
            return DEFAULT_FILL_COLOR;
        } else {
            return getColorWithOpacity(color, getOpacity(kmlPlacemark, KEY_FILL_OPACITY));
        }
    }

    private float getStrokeWidth(KmlPlacemark kmlPlacemark) {
        String width = kmlPlacemark.getExtendedData(KEY_STROKE_WIDTH);
        if (TextUtils.isEmpty(width)) {
            return DEFAULT_STROKE_WIDTH;
        } else {
            // Text that is not a number makes this throw NumberFormatException.
            return Float.parseFloat(width);
        }
    }
}
