/*
 * Maps a JSON string to a ChatType, ignoring case: "group" gives GROUP, "resource" gives RESOURCE,
 * and every other string gives UNKNOWN.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.core.controller.ChatProvider;

import java.lang.reflect.Type;

/**
 * Deserializer that converts String to enum "ChatType"
 */
public class ChatTypeConverter implements JsonDeserializer<ChatProvider.ChatType> {
    @Override
    public ChatProvider.ChatType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // UNKNOWN is the result unless one of the two names below matches.
        ChatProvider.ChatType result = ChatProvider.ChatType.UNKNOWN;

        if (json.getAsString().equalsIgnoreCase("group")) {
            result = ChatProvider.ChatType.GROUP;
        } else if (json.getAsString().equalsIgnoreCase("resource")) {
            result = ChatProvider.ChatType.RESOURCE;
        }

        return result;
    }
}
