/*
 * Serializes a NetCommands value as a bare JSON string holding its getCommandName result, not the
 * enum constant's name.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.net.NetCommands;

import java.lang.reflect.Type;

/**
 * Serializer that converts NetCommands enum value to the command's name String.
 */
public class CommandNameConverter implements JsonSerializer<NetCommands> {
    @Override
    public JsonElement serialize(NetCommands src, Type typeOfSrc, JsonSerializationContext context) {
        // A primitive is returned, so the command appears as a plain string value in the output.
        return new JsonPrimitive(src.getCommandName());
    }
}
