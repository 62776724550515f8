/*
 * Reads and writes a CustomRelatedDynamicCount as a JSON object holding id, count and an optional
 * nested view header. The header goes through the Gson context, so its shape comes from whichever
 * adapter that Gson instance has for CustomViewHeader.
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.CustomViewHeader;

import java.lang.reflect.Type;

public class CustomRelatedDynamicCountBackupConverter implements JsonSerializer<CustomRelatedDynamicCount> , JsonDeserializer<CustomRelatedDynamicCount> {

    public static final String KEY_VIEW_HEADER = "view";

    @Override
    public CustomRelatedDynamicCount deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CustomRelatedDynamicCount relatedDynamicCount = new CustomRelatedDynamicCount();

        JsonObject jsonObj = json.getAsJsonObject();

        // Public fields are assigned directly. A missing id or count leaves the field at whatever
        // the no-argument constructor set.
        if(jsonObj.has("id")){
            relatedDynamicCount.id = jsonObj.get("id").getAsInt();
        }
        if(jsonObj.has("count")){
            relatedDynamicCount.count = jsonObj.get("count").getAsInt();
        }
        if(jsonObj.has(KEY_VIEW_HEADER)){
            relatedDynamicCount.relatedViewHeader = context.deserialize(jsonObj.get(KEY_VIEW_HEADER), CustomViewHeader.class);
        }
        return relatedDynamicCount;
    }

    @Override
    public JsonElement serialize(CustomRelatedDynamicCount src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        // id and count are always written, so a round trip restores both even when they are zero.
        element.addProperty("id", src.id);
        element.addProperty("count", src.count);

        // A null header is left out rather than written as JSON null, and on reading
        // relatedViewHeader then stays unset.
        if(src.relatedViewHeader != null){
            element.add(KEY_VIEW_HEADER, context.serialize(src.relatedViewHeader));
        }

        return element;
    }
}
