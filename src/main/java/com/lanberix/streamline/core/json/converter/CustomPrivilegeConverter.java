/*
 * Reads a CustomPrivilege with its co_id and access level, starting from NONE when no level is
 * given. The level may arrive under "privilege" or "level" and is decoded through the Gson
 * context's PrivilegeLevel handling.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.CustomPrivilege;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;

import java.lang.reflect.Type;

public class CustomPrivilegeConverter implements JsonDeserializer<CustomPrivilege> {
    @Override
    public CustomPrivilege deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CustomPrivilege privilege = new CustomPrivilege();
        privilege.level = PrivilegeLevel.NONE;
        JsonObject obj = json.getAsJsonObject();
        if (obj.has("co_id"))
            privilege.setCoID( obj.get("co_id").getAsInt() );

        if (obj.has("privilege"))
            privilege.level = (PrivilegeLevel) context.deserialize(obj.get("privilege"), PrivilegeLevel.class);

        // "level" is read after "privilege", so when both are present "level" wins; e.g. privilege
        // "read" with level "admin" gives the admin level.
        if (obj.has("level"))
            privilege.level = (PrivilegeLevel) context.deserialize(obj.get("level"), PrivilegeLevel.class);

        return privilege;
    }
}
