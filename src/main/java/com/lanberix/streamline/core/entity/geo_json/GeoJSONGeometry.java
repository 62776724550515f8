/*
 * Gson-mapped geometry with a type, a coordinates array and a radius that stays 0.0 when the JSON
 * omits it.
 */
package com.lanberix.streamline.core.entity.geo_json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * GeoJSON structure asset
 */
public class GeoJSONGeometry {
    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("coordinates")
    public double[] coordinates;

    @Expose
    @SerializedName("radius")
    public double radius;
}
