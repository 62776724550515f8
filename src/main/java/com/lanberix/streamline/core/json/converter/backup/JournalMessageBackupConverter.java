/*
 * Reads and writes a JournalMessage as a backup JSON object keyed by co_id, server, ci_id and
 * field_id, plus optional text, date and user. The numeric ids are always written, while text,
 * date and user are written only when non-null. On reading, any absent key leaves that public
 * field as the fresh message had it. Date and User go through the Gson context, so their format is
 * set by that Gson instance's adapters.
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.core.model.User;

import java.lang.reflect.Type;
import java.util.Date;

public class JournalMessageBackupConverter implements JsonSerializer<JournalMessage>, JsonDeserializer<JournalMessage>{
    @Override
    public JournalMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JournalMessage message = new JournalMessage();
        JsonObject jsonObj = json.getAsJsonObject();

        if(jsonObj.has("co_id")){
            message.coID = jsonObj.get("co_id").getAsInt();
        }
        if(jsonObj.has("server")){
            message.server = jsonObj.get("server").getAsString();
        }
        // Here the instance id uses the key "ci_id", whereas the CustomInstance converter stores
        // its instance id under "id".
        if(jsonObj.has("ci_id")){
            message.ciID = jsonObj.get("ci_id").getAsInt();
        }
        if(jsonObj.has("field_id")){
            message.fieldID = jsonObj.get("field_id").getAsInt();
        }
        if(jsonObj.has("text")){
            message.text = jsonObj.get("text").getAsString();
        }
        if (jsonObj.has("date")) {
            // The date goes through the context on both sides, so reading accepts the format that
            // serialize produced.
            message.date = context.deserialize(jsonObj.get("date"), Date.class);
        }
        if (jsonObj.has("user")) {
            message.user = context.deserialize(jsonObj.get("user"), User.class);
        }
        return message;
    }

    @Override
    public JsonElement serialize(JournalMessage src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject element = new JsonObject();

        element.addProperty("co_id", src.coID);
        element.addProperty("server", src.server);

        element.addProperty("ci_id", src.ciID);
        element.addProperty("field_id", src.fieldID);
        // A null text is left out, and reading then leaves message.text unset.
        if(src.text != null){
            element.addProperty("text", src.text);
        }
        if(src.date != null){
            element.add("date", context.serialize(src.date));
        }
        if(src.user != null){
            element.add("user", context.serialize(src.user));
        }
        return element;
    }
}
