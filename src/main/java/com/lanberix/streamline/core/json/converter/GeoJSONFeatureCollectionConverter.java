/*
 * Splits a GeoJSON FeatureCollection into circle features and everything else. A feature counts as
 * a circle when its geometry is an object whose "type" equals "Circle", ignoring case. Each circle
 * is converted to a GeoJSONFeature and then removed from the features array. filteredJSON is the
 * input object itself, because getAsJsonObject casts rather than copies, so the removal also
 * changes the caller's tree.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.core.entity.geo_json.GeoJSONFeature;
import com.lanberix.streamline.core.entity.geo_json.GeoJSONFeatureCollection;
import com.lanberix.streamline.utils.Converter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GeoJSONFeatureCollectionConverter implements JsonDeserializer<GeoJSONFeatureCollection> {

	private static final String KEY_FEATURES = "features";
	private static final String KEY_GEOMETRY = "geometry";
	private static final String KEY_TYPE = "type";

	@Override
	public GeoJSONFeatureCollection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		GeoJSONFeatureCollection result = new GeoJSONFeatureCollection();
		// Starting with an empty list means callers get an empty list, not null, when there are no
		// circles.
		result.circles = new ArrayList<>();

		result.filteredJSON = json.getAsJsonObject();

		// Matches are collected and removed after the loop, because removing from the JsonArray
		// while iterating it would make its iterator throw ConcurrentModificationException.
		List<JsonElement> circleElements = new ArrayList<>(3);

		if (result.filteredJSON.has(KEY_FEATURES)) {

			JsonArray jsonArray = result.filteredJSON.getAsJsonArray(KEY_FEATURES);

			for (JsonElement jsonElement : jsonArray) {

				// A feature entry that is not an object makes getAsJsonObject throw
				// IllegalStateException.
				JsonObject featureJSON = jsonElement.getAsJsonObject();

				if (featureJSON.has(KEY_GEOMETRY) && featureJSON.get(KEY_GEOMETRY).isJsonObject()) {

					JsonObject geometry = featureJSON.getAsJsonObject(KEY_GEOMETRY);

					// A geometry without "type" is left in place as a non-circle.
					if (geometry.has(KEY_TYPE) && geometry.get(KEY_TYPE).getAsString().equalsIgnoreCase("Circle")) {

						GeoJSONFeature feature = Converter.fromJSON(GeoJSONFeature.class, featureJSON);
						result.circles.add(feature);
						circleElements.add(jsonElement);
					}

				}
			}
		}

		// circle features are kept separately and removed from the filtered JSON
		if (!circleElements.isEmpty()) {
			for (JsonElement element : circleElements) {
				// JsonArray.remove deletes the first element equal to the argument. Two identical
				// circle features are collected twice, so both are removed.
				result.filteredJSON.getAsJsonArray(KEY_FEATURES).remove(element);
			}

		}

		return result;
	}
}
