/*
 * Turns each top-level entry of a JSON object into a map entry in the object's key order, then
 * wraps the map in a ServerConfig. toValue picks each value's Java type from its JSON kind and
 * flattens arrays one level into strings. A missing or null reply gives an empty config, while any
 * other non-object is rejected.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.lanberix.streamline.core.model.ServerConfig;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the "settings" reply, a JSON object of setting keys, into a ServerConfig. Values become
 * what ConfigProviderImpl stores: Integer for whole numbers that fit an int, Boolean, a List of
 * strings for arrays, null for JSON null, and a String for anything else (other numbers as written,
 * objects as their JSON text).
 */
public class ServerConfigConverter implements JsonDeserializer<ServerConfig> {

    @Override
    public ServerConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        Map<String, Object> config = new LinkedHashMap<>();
        if (json == null || json.isJsonNull()) {
            return new ServerConfig(config);
        }
        if (!json.isJsonObject()) {
            throw new JsonParseException("Server config must be a JSON object");
        }

        JsonObject object = json.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            config.put(entry.getKey(), toValue(entry.getValue()));
        }
        return new ServerConfig(config);
    }

    private Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            List<String> list = new ArrayList<>(array.size());
            for (JsonElement item : array) {
                // Elements keep their positions: null stays null, primitives become their text
                // (true becomes "true"), and nested arrays or objects become JSON text.
                if (item == null || item.isJsonNull()) {
                    list.add(null);
                } else if (item.isJsonPrimitive()) {
                    list.add(item.getAsString());
                } else {
                    list.add(item.toString());
                }
            }
            return list;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                // intValueExact fails on a non-zero fraction or a value beyond int range, so 1.5
                // and 3000000000 stay text, while 2.0 becomes the Integer 2.
                BigDecimal number = primitive.getAsBigDecimal();
                try {
                    return number.intValueExact();
                } catch (ArithmeticException notAnInt) {
                    return primitive.getAsString();
                }
            }
            // Strings are returned unchanged.
            return primitive.getAsString();
        }
        // Only JSON objects get here, and they are kept as their JSON text.
        return element.toString();
    }
}
