/*
 * Deserializes a visibility type for Gson: "field", in any letter case, gives FIELD.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;

import java.lang.reflect.Type;

public class VisibilityTypeConverter implements JsonDeserializer<LayoutCellVisibilityType> {

    @Override
    public LayoutCellVisibilityType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.getAsString().equalsIgnoreCase("field")) {
            return LayoutCellVisibilityType.FIELD;
        }
        // Every other string, "label" included, gives LABEL, so an unknown type never fails here.
        return LayoutCellVisibilityType.LABEL;
    }
}
