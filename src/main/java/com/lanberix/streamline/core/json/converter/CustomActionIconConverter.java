/*
 * Turns a JSON string into a CustomActionIcon by matching it against the constant names, ignoring
 * case.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.action.CustomActionIcon;

import java.lang.reflect.Type;

/**
 * Deserializer that converts String to {@link CustomActionIcon} enum value
 */
public class CustomActionIconConverter implements JsonDeserializer<CustomActionIcon> {
    @Override
    public CustomActionIcon deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String typeAsString = json.getAsString();

        // Each constant's name is compared ignoring case, so "tag", "Tag" and "TAG" all resolve to
        // the same value.
        CustomActionIcon[] values = CustomActionIcon.values();
        for (CustomActionIcon value : values) {
            if (typeAsString.equalsIgnoreCase(value.name())) {
                return value;
            }
        }

        // A string that matches no constant falls back to TAG instead of raising a parse error.
        return CustomActionIcon.TAG;
    }
}
