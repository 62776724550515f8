/*
 * Converts an OfflineEdit to and from a JSON object holding an optional type and an optional
 * exception. Both parts are delegated to the Gson context: the type is read as OfflineEdit.Type
 * and the exception as StatusException. Null parts are left out, so an OfflineEdit that has
 * neither part produces an empty object.
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.core.exception.StatusException;

import java.lang.reflect.Type;

public class OfflineEditBackupConverter implements JsonSerializer<OfflineEdit>, JsonDeserializer<OfflineEdit>{

    // Constant keys
    public static final String KEY_TYPE = "type";
    public static final String KEY_EXCEPTION = "exception";

    @Override
    public OfflineEdit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        OfflineEdit offlineEdit = new OfflineEdit();

        // The direct cast requires a JSON object. Any other element fails with a
        // ClassCastException rather than a JsonParseException.
        JsonObject jsonObject = (JsonObject)json;
        if (jsonObject.has(KEY_TYPE)) {
            OfflineEdit.Type type = context.deserialize(jsonObject.get(KEY_TYPE), OfflineEdit.Type.class);
            offlineEdit.setType(type);
        }
        // An absent key leaves the type or the exception unset on the fresh OfflineEdit.
        if (jsonObject.has(KEY_EXCEPTION)) {
            StatusException exception = context.deserialize(jsonObject.get(KEY_EXCEPTION), StatusException.class);
            offlineEdit.setException(exception);
        }
        return offlineEdit;
    }

    @Override
    public JsonElement serialize(OfflineEdit src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject element = new JsonObject();

        if(src.getType() != null){
            element.add(KEY_TYPE, context.serialize(src.getType()));
        }
        if(src.getException() != null){
            element.add(KEY_EXCEPTION, context.serialize(src.getException()));
        }
        return element;
    }
}
