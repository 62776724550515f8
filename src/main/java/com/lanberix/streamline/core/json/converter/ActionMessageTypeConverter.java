/*
 * Gson deserializer that maps a JSON string to ActionMessageType by case-insensitive name.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.action.ActionMessageType;

import java.lang.reflect.Type;

public class ActionMessageTypeConverter implements JsonDeserializer<ActionMessageType> {

    @Override
    public ActionMessageType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsString needs a JSON primitive; a JSON object or array throws from Gson.
        String typeAsString = json.getAsString();
        if (typeAsString.equalsIgnoreCase(ActionMessageType.ERROR.name())) {
            return ActionMessageType.ERROR;
        } else if (typeAsString.equalsIgnoreCase(ActionMessageType.WARNING.name())) {
            return ActionMessageType.WARNING;
        } else {
            // Any other text, e.g. "notice", becomes INFO instead of failing.
            return ActionMessageType.INFO;
        }
    }
}
