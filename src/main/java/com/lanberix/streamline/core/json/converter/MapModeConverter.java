package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.core.controller.presenter.comap.MapMode;

import java.lang.reflect.Type;

/**
 * Reads the map mode of an action result; "select_location" in any case gives SELECT_LOCATION,
 * anything else NORMAL.
 */
public class MapModeConverter implements JsonDeserializer<MapMode> {
    @Override
    public MapMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull() || !json.isJsonPrimitive()) {
            return MapMode.NORMAL;
        }
        return MapMode.fromString(json.getAsString());
    }
}
