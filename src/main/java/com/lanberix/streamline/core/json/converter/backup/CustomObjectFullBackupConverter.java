/*
 * Writes a CustomObjectFull to a backup JSON object; this file has no matching reader. id and
 * server are always written. resources and records are added only when non-null, and resources are
 * nested as their own object.
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.CustomObjectFull;

import java.lang.reflect.Type;

public class CustomObjectFullBackupConverter implements JsonSerializer<CustomObjectFull> {

	@Override
	public JsonElement serialize(CustomObjectFull src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject element = new JsonObject();

		element.addProperty("id", src.getId());
		element.addProperty("server", src.getServer());
		if (src.resources != null) {
			element.add("resources", serializeResources(src.resources, context));
		}
		if (src.records != null) {
			element.add("records", context.serialize(src.records));
		}
		return element;
	}

	/**
	 * Builds the resources sub-object from whichever of instance views, journal and filters are
	 * non-null. If all three are null, the result is an empty object rather than an absent key.
	 */
	private JsonElement serializeResources(CustomObjectFull.CoResources resources, JsonSerializationContext context) {
		JsonObject element = new JsonObject();
		if (resources.instanceViews != null) {
			element.add("instance_views", context.serialize(resources.instanceViews));
		}
		if (resources.journal != null) {
			element.add("journal", context.serialize(resources.journal));
		}
		if (resources.filters != null) {
			element.add("filters", context.serialize(resources.filters));
		}
		return element;
	}
}
