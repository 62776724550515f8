/*
 * Gson-mapped GeoJSON feature holding a type, style properties and geometry, with helpers that
 * turn the properties' color text and opacity into packed ARGB ints. isCircle accepts only
 * geometry typed "Circle" with at least two coordinates and a radius above zero.
 */
package com.lanberix.streamline.core.entity.geo_json;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * GeoJSON structure asset
 */
public class GeoJSONFeature {
    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("properties")
    public GeoJSONProperties properties;

    @Expose
    @SerializedName("geometry")
    public GeoJSONGeometry geometry;

    public boolean isCircle() {
        return geometry != null &&
                geometry.type != null && geometry.type.equals("Circle")
                && geometry.coordinates != null && geometry.coordinates.length >=2
                && geometry.radius > 0d;
    }

    public int getFillColorWithOpacity() {
        return getColorWithOpacity(properties.fill, properties.fillOpacity);
    }

    private int getColorWithOpacity(String color, Double opacity) {
        // An empty or null color falls back to white; any other text must be accepted by
        // Color.parseColor.
        int fillColor =  TextUtils.isEmpty(color) ? Color.WHITE : Color.parseColor(color);
        // A null opacity gives alpha 128; otherwise alpha is round(opacity*255), so 0.4 gives 102
        // and 1.0 gives 255.
        int alpha = opacity == null
                ? 128
                : Long.valueOf(Math.round(opacity * 255)).intValue();

        return ColorUtils.setAlphaComponent(fillColor, alpha);
    }

    public int geStrokeColorWithOpacity() {
        return getColorWithOpacity(properties.stroke, properties.strokeOpacity);
    }
}
