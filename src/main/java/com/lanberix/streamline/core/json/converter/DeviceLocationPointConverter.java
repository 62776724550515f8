/*
 * Copies a short-keyed JSON location (lat, long, alt, cgi, rssi, accuracy, type) onto a new
 * DeviceLocationPoint, calling each setter only when its key exists, so absent keys leave the
 * point's defaults.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.DeviceLocationPointType;

import java.lang.reflect.Type;

public class DeviceLocationPointConverter implements JsonDeserializer<DeviceLocationPoint> {
	@Override 
	public DeviceLocationPoint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
	{				
		DeviceLocationPoint deviceLocationPoint = new DeviceLocationPoint();
		
		JsonObject jsonObject = json.getAsJsonObject();
		
		if (jsonObject.has("lat")) {
			deviceLocationPoint.setLatitude(jsonObject.get("lat").getAsDouble());
		}
		
		if (jsonObject.has("long")) {
			deviceLocationPoint.setLongitude(jsonObject.get("long").getAsDouble());
		}
		
		if (jsonObject.has("alt")) {
			deviceLocationPoint.setAltitude(jsonObject.get("alt").getAsDouble());
		}
		
		if (jsonObject.has("cgi")) {
			deviceLocationPoint.setCell(jsonObject.get("cgi").getAsString());
		}
		
		if (jsonObject.has("rssi")) {
			deviceLocationPoint.setRssi(jsonObject.get("rssi").getAsInt());
		}
		
		if (jsonObject.has("accuracy")) {
			// Accuracy is read as a float and rssi as an int, matching the setter types.
			deviceLocationPoint.setAccuracy(jsonObject.get("accuracy").getAsFloat());
		}

		if (jsonObject.has("type")) {
			// The text is upper-cased before the lookup, so "abc" is looked up as the constant
			// ABC. A name with no matching constant makes Enum.valueOf throw
			// IllegalArgumentException, which is not a JsonParseException.
			deviceLocationPoint.setType(DeviceLocationPointType.valueOf(jsonObject.get("type").getAsString().toUpperCase()));
		}

		return deviceLocationPoint;
	}
}
