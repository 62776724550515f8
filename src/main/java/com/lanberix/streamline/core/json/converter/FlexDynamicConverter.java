/*
 * Builds a FlexDynamic from a JSON object that must have an id, may have a primitive value "v",
 * and may have an "attributes" array. Each attribute's "name" is converted to a FlexAttributeType.
 * That type then decides how the attribute's "v" becomes a Serializable value. A missing id fails
 * the whole object, while an attribute that throws JsonParseException is logged and skipped so the
 * rest still load.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.core.model.flex.attrib.WrongLocation;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.Converter;

import java.io.Serializable;
import java.lang.reflect.Type;

public class FlexDynamicConverter implements JsonDeserializer<FlexDynamic> {

	/**
	 * Used only to record attributes that fail to parse.
	 */
	Logger log = LoggerFactory.getLogger(FlexDynamicConverter.class);

	@Override
	public FlexDynamic deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject object = element.getAsJsonObject();

		JsonElement elementID = object.get("id");
		// Only a missing or JSON null id is rejected. A numeric id is kept in its string form, so
		// 42 becomes "42".
		if (elementID == null || elementID.isJsonNull()) {
			throw new JsonParseException("Parse flex dynamic 'ID' was failed: attribute must have id or id must be 'String'");
		}
		FlexDynamic flexDynamic = new FlexDynamic();
		flexDynamic.setId(elementID.getAsString());

		parseValue(flexDynamic, object);

		parseAttributes(object, flexDynamic);

		return flexDynamic;
	}

	private void parseValue(FlexDynamic flexDynamic, JsonObject object) {
		if (object.has("v")) {
			JsonElement jsonValue = object.get("v");
			// An object or array "v" is ignored and leaves the value unset. A primitive is stored
			// as text, so 3.5 becomes "3.5".
			if (!jsonValue.isJsonNull() && jsonValue.isJsonPrimitive()) {
				flexDynamic.setValue(jsonValue.getAsString());
			}
		}
	}

	private void parseAttributes(JsonObject object, FlexDynamic flexDynamic) {

		if (object.has("attributes")) {

			// getAsJsonArray throws IllegalStateException when "attributes" is not an array, and
			// that exception is not caught here.
			JsonArray attributesArray = object.get("attributes").getAsJsonArray();

			for (JsonElement jsonElement : attributesArray) {
				// Only JsonParseException is caught. An entry that is not an object makes
				// getAsJsonObject throw IllegalStateException, which ends the whole parse.
				try {
					FlexAttribute attribute = parseAttribute(jsonElement.getAsJsonObject());
					flexDynamic.addAttribute(attribute);
				} catch (JsonParseException e) {
					log.toError(e);
				}
			}
		}
	}

	private FlexAttribute parseAttribute(JsonObject jsonElement) {
		JsonElement elementName = jsonElement.get("name");
		if (elementName == null || elementName.isJsonNull()) {
			throw new JsonParseException("Parse flex dynamic attribute was failed: attribute must have a type 'n'");
		}
		// The attribute type must be known before the value, because getAttributeValue picks its
		// conversion from it.
		FlexAttributeType type = FlexAttributeType.convert(elementName.getAsString());
		FlexAttribute attribute = new FlexAttribute(type);

		if (jsonElement.has("v")) {
			JsonElement elementValue = jsonElement.get("v");
			if (!elementValue.isJsonNull()) {
				// A JSON null "v" leaves the attribute without a value.
				attribute.setValue(getAttributeValue(type, elementValue));
			}
		}
		return attribute;
	}

	private Serializable getAttributeValue(FlexAttributeType type, JsonElement jsonElement) {
		switch (type) {
			// The three media types share one path into MediaAttributeContent.
			case PHOTO:
			case AUDIO:
			case VIDEO: {
				return Converter.fromJSON(MediaAttributeContent.class, jsonElement);
			}
			case FILL_ORDER: {
				// Boxed to an Integer, which satisfies the Serializable return type.
				return jsonElement.getAsInt();
			}
			case LOCATION:
				return Converter.fromJSON(DeviceLocationPoint.class, jsonElement);
			case WRONG_LOCATION:
				return Converter.fromJSON(WrongLocation.class, jsonElement);
			default:
				// Types without a dedicated case keep primitives as text (true becomes "true"),
				// while an object value is replaced by the literal "unknown".
				if (jsonElement.isJsonObject()) {
					return "unknown";
				}
				return jsonElement.getAsString();
		}
	}


}
