/*
 * Converts CFBooleanType to and from a JSON string: "checkbox" stands for CHECKBOX, and every
 * other value is treated as pop-up.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.field.CFBooleanType;

import java.lang.reflect.Type;

public class FieldBooleanTypeConverter implements JsonDeserializer<CFBooleanType>, JsonSerializer<CFBooleanType> {


    @Override
    public CFBooleanType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // The comparison ignores case. Any other string, for example "toggle", reads as POP_UP, so
        // unknown inputs never fail.
        if (json.getAsString().equalsIgnoreCase("checkbox")) {
            return CFBooleanType.CHECKBOX;
        }
        return CFBooleanType.POP_UP;
    }

    @Override
    public JsonElement serialize(CFBooleanType src, Type typeOfSrc, JsonSerializationContext context) {
        // Every constant other than CHECKBOX is written as "pop_up", which reads back as POP_UP.
        return new JsonPrimitive(src == CFBooleanType.CHECKBOX ? "checkbox" : "pop_up");
    }
}
