/*
 * Stores a StatusException as a JSON object holding its integer status and its message. It
 * rebuilds the exception through the StatusException(message, status) constructor, with status 0
 * and an empty message when keys are missing.
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.core.exception.StatusException;

import java.lang.reflect.Type;

public class StatusExceptionBackupConverter implements JsonSerializer<StatusException>, JsonDeserializer<StatusException> {

    // Constant keys
    public static final String KEY_STATUS = "status";
    public static final String KEY_MESSAGE = "message";

    @Override
    public StatusException deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The direct cast means a non-object element throws ClassCastException.
        JsonObject jsonObject = (JsonObject) json;
        int status = 0;
        String message = "";
        if(jsonObject.has(KEY_STATUS)){
            status = jsonObject.get(KEY_STATUS).getAsInt();
        }
        if(jsonObject.has(KEY_MESSAGE)){
            message = jsonObject.get(KEY_MESSAGE).getAsString();
        }
        return new StatusException(message, status);
    }

    @Override
    public JsonElement serialize(StatusException src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        element.addProperty(KEY_STATUS, src.getStatus());
        // A null message is left out, so reading it back gives "" rather than null. For example,
        // status 3 with no message round-trips to StatusException("", 3).
        if (src.getMessage() != null) {
            element.addProperty(KEY_MESSAGE, src.getMessage());
        }
        return element;
    }
}
