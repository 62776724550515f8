/*
 * Turns a privilege string into a PrivilegeLevel, ignoring case and accepting both short and full
 * names for read-only and read-write access.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;

import java.lang.reflect.Type;

public class CustomPrivilegeTypeConverter implements JsonDeserializer<PrivilegeLevel> {
    @Override
    public PrivilegeLevel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Any unrecognized name stays NONE; "write" or "" both give NONE.
        PrivilegeLevel level = PrivilegeLevel.NONE;
        // getAsString throws on a JSON object or on a JSON null element, so the privilege must be
        // a plain string or number.
        String valueName = json.getAsString();
        if ( valueName.equalsIgnoreCase("admin") ) {
            level = PrivilegeLevel.ADMIN;
        } else if ( valueName.equalsIgnoreCase("read") || valueName.equalsIgnoreCase("READ_ONLY") ) {
            level = PrivilegeLevel.READ_ONLY;
        } else if ( valueName.equalsIgnoreCase("rw") || valueName.equalsIgnoreCase("READ_WRITE") ) {
            level = PrivilegeLevel.READ_WRITE;
        }

        return level;
    }
}
