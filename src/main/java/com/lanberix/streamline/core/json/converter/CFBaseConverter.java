/*
 * Gson deserializer for CFBase that passes every call to deserializeBase, inherited from
 * CustomFieldConverter.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.field.CFBase;

import java.lang.reflect.Type;

public class CFBaseConverter extends CustomFieldConverter implements JsonDeserializer<CFBase> {

    public CFBaseConverter() { }

    @Override
    public CFBase deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Passes json, type and context on unchanged, so the inherited method decides the concrete
        // result.
        return deserializeBase(json, typeOfT, context);
    }
}
