/*
 * Pairs a list of circle features with a Gson JsonObject.
 */
package com.lanberix.streamline.core.entity.geo_json;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * GeoJSON structure asset
 */
public class GeoJSONFeatureCollection {
    public List<GeoJSONFeature> circles;
    public JsonObject filteredJSON;
}
