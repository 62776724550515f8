/*
 * Reads a GeoJSON geometry's type, optional radius and coordinates into a GeoJSONGeometry.
 * Coordinates are kept only when they form a single two-number point, and each number is rounded
 * to at most six decimals. Other shapes, such as nested polygon arrays, leave coordinates unset.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.core.entity.geo_json.GeoJSONGeometry;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GeoJSONGeometryConverter implements JsonDeserializer<GeoJSONGeometry> {

	@Override
	public GeoJSONGeometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		GeoJSONGeometry geometry = new GeoJSONGeometry();

		JsonObject object = json.getAsJsonObject();

		if (object.has("type")) {
			geometry.type = object.get("type").getAsString();
		}

		if (object.has("radius")) {
			geometry.radius = object.get("radius").getAsDouble();
		}

		if (object.has("coordinates")) {

			if (object.get("coordinates").isJsonArray()) {

				JsonArray array = object.getAsJsonArray("coordinates");
				// Arrays of any other length leave coordinates unset, for example a three-value
				// point with altitude.
				if (array.size() == 2) {

					// check that both values are primitives
					JsonElement firstObject = array.get(0);
					JsonElement secondObject = array.get(1);

					// Nested arrays fail this check, so lines and polygons are skipped rather than
					// misread.
					if (firstObject.isJsonPrimitive() && secondObject.isJsonPrimitive()) {
						geometry.coordinates = new double[2];

						// round coordinates to six decimal places
						DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
						// Locale.ENGLISH forces a dot as the decimal separator, so Double.valueOf
						// can parse the formatted text. The pattern keeps up to six fraction
						// digits, drops trailing zeros and has no grouping. For example,
						// 24.12345678 formats as "24.123457" and 1.5 stays "1.5".
						DecimalFormat decimalFormat = new DecimalFormat("###.######", decimalFormatSymbols);
						geometry.coordinates[0] = Double.valueOf(decimalFormat.format(array.get(0).getAsDouble()));
						geometry.coordinates[1] = Double.valueOf(decimalFormat.format(array.get(1).getAsDouble()));
					}
				}
			}
		}

		return geometry;
	}
}
