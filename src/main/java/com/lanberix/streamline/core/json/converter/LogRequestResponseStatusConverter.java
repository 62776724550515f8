/*
 * Writes a LogRequestParameters.LogRequestResponseStatus as a plain JSON string taken from
 * getStatusName(). It supports serialization only; nothing here reads the value back.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.core.json.parameters.LogRequestParameters;

import java.lang.reflect.Type;

public class LogRequestResponseStatusConverter implements JsonSerializer<LogRequestParameters.LogRequestResponseStatus> {

    @Override
    public JsonElement serialize(LogRequestParameters.LogRequestResponseStatus src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getStatusName());
    }
}
