/*
 * Converts a User to and from a backup JSON object of id, server and optional name and surname. id
 * and server must be read before the User exists, because they go to its constructor. name and
 * surname are applied afterwards through setters.
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.core.model.User;

import java.lang.reflect.Type;

public class UserBackupConverter implements JsonSerializer<User>, JsonDeserializer<User> {

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // A missing id or server falls back to 0 and "". For example, {"name":"A"} yields new
        // User("", 0) with name A.
        int id = 0;
        if(jsonObj.has("id")){
            id = jsonObj.get("id").getAsInt();
        }
        String server = "";
        if(jsonObj.has("server")){
            server = jsonObj.get("server").getAsString();
        }
        User user = new User(server, id);
        if(jsonObj.has("name")){
            user.setName(jsonObj.get("name").getAsString());
        }
        if(jsonObj.has("surname")){
            user.setSurname(jsonObj.get("surname").getAsString());
        }

        return user;
    }

    @Override
    public JsonElement serialize(User src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject element = new JsonObject();

        element.addProperty("id", src.getId());
        element.addProperty("server", src.getServer());
        // Null names are left out. deserialize then never calls the setter, so the User keeps its
        // constructor default for that field.
        if(src.getName() != null){
            element.addProperty("name", src.getName());
        }
        if(src.getSurname() != null){
            element.addProperty("surname", src.getSurname());
        }
        return element;
    }
}
