/*
 * Gson-mapped style properties of a feature, keyed by hyphenated JSON names such as
 * stroke-opacity. Opacities and width are boxed, so a missing key leaves null, and GeoJSONFeature
 * turns a null opacity into alpha 128.
 */
package com.lanberix.streamline.core.entity.geo_json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * GeoJSON structure asset
 */
public class GeoJSONProperties {
    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("stroke-dasharray")
    public String strokeDashArray;

    @Expose
    @SerializedName("stroke")
    public String stroke;

    @Expose
    @SerializedName("fill")
    public String fill;

    @Expose
    @SerializedName("stroke-opacity")
    public Double strokeOpacity;

    @Expose
    @SerializedName("fill-opacity")
    public Double fillOpacity;

    @Expose
    @SerializedName("stroke-width")
    public Float strokeWidth;
}
