/*
 * Converts a CustomViewHeader to and from a backup JSON object. serialize always writes co_id,
 * server, id, count, time and last_sync, and adds user and groups only when they are non-null.
 * deserialize sets each field only when its key is present. The User and each CustomViewGroup are
 * handed to the Gson context, so their JSON shape depends on the adapters registered there.
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.core.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CustomViewHeaderBackupConverter implements  JsonSerializer<CustomViewHeader>, JsonDeserializer<CustomViewHeader>{

    public static final String KEY_USER = "user";

    @Override
    public CustomViewHeader deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CustomViewHeader header = new CustomViewHeader();
        JsonObject jsonObj = json.getAsJsonObject();

        // Both setters and public fields are used. Any missing key leaves the header's own default
        // for that field.
        if (jsonObj.has("co_id")) {
            header.setCoID(jsonObj.get("co_id").getAsInt());
        }

        if (jsonObj.has("server")) {
            header.setServer(jsonObj.get("server").getAsString());
        }

        if(jsonObj.has(KEY_USER)){
            User user = context.deserialize(jsonObj.get(KEY_USER), User.class);
            header.setUser(user);
        }

        if(jsonObj.has("id")){
            header.setId(jsonObj.get("id").getAsInt());
        }

        if(jsonObj.has("count")){
            header.count = jsonObj.get("count").getAsInt();
        }

        // The JSON key "time" maps to lastUpdateTime, not to a field named time.
        if(jsonObj.has("time")){
            header.lastUpdateTime = jsonObj.get("time").getAsLong();
        }

        if(jsonObj.has("last_sync")){
            header.lastSyncTime = jsonObj.get("last_sync").getAsLong();
        }

        if(jsonObj.has("groups")){
            // Each group is decoded separately into a list presized to the array length. A
            // non-array value under "groups" makes getAsJsonArray throw.
            JsonArray array = jsonObj.getAsJsonArray("groups");
            ArrayList<CustomViewGroup> groups = new ArrayList<>(array.size());
            for (JsonElement element : array) {
                CustomViewGroup group = context.deserialize(element, CustomViewGroup.class);
                groups.add(group);
            }
            header.groups = groups;
        }
        return header;
    }

    @Override
    public JsonElement serialize(CustomViewHeader src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject element = new JsonObject();

        element.addProperty("co_id", src.getCoID());
        element.addProperty("server", src.getServer());

        if(src.getUser() != null){
            element.add(KEY_USER, context.serialize(src.getUser()));
        }

        element.addProperty("id", src.getId());
        element.addProperty("count", src.count);
        // Both timestamps are written as raw long numbers, and deserialize reads them back with
        // getAsLong.
        element.addProperty("time", src.lastUpdateTime);
        element.addProperty("last_sync", src.lastSyncTime);

        if(src.groups != null){
            element.add("groups", context.serialize(src.groups));
        }

        return element;
    }
}
