/*
 * Turns a JSON string into a CustomActionResultTarget by comparing it, ignoring case, with nine
 * constant names in turn. A missing, JSON-null or unmatched value gives UNKNOWN rather than an
 * error.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;

import java.lang.reflect.Type;

/**
 * Deserializer that converts String to {@link CustomActionResultTarget} enum value.
 */
public class CustomActionResultTargetConverter implements JsonDeserializer<CustomActionResultTarget> {
    @Override
    public CustomActionResultTarget deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CustomActionResultTarget type = CustomActionResultTarget.UNKNOWN;

        // Returning before getAsString keeps an absent or JSON-null element from reaching the
        // string conversion below.
        if (json == null || json.isJsonNull()) {
            return type;
        }

        String type_str = json.getAsString();

        // Each test compares the whole string with a constant name, ignoring case, so
        // "back_to_form" matches BACK_TO_FORM only and not BACK, while "back" matches BACK.
        if (type_str.equalsIgnoreCase(CustomActionResultTarget.VIEW.name())) {
            type = CustomActionResultTarget.VIEW;
        } else if (type_str.equalsIgnoreCase(CustomActionResultTarget.URL.name())) {
            type = CustomActionResultTarget.URL;
        } else if (type_str.equalsIgnoreCase(CustomActionResultTarget.FORM.name())) {
            type = CustomActionResultTarget.FORM;
        } else if (type_str.equalsIgnoreCase(CustomActionResultTarget.BACK_TO_FORM.name())) {
            type = CustomActionResultTarget.BACK_TO_FORM;
        } else if (type_str.equalsIgnoreCase(CustomActionResultTarget.BACK.name())) {
            type = CustomActionResultTarget.BACK;
        } else if (type_str.equalsIgnoreCase(CustomActionResultTarget.OBJECT.name())) {
            type = CustomActionResultTarget.OBJECT;
        } else if (type_str.equalsIgnoreCase(CustomActionResultTarget.CORE.name())) {
            type = CustomActionResultTarget.CORE;
        } else if (type_str.equalsIgnoreCase(CustomActionResultTarget.MAIN_MENU.name())) {
            type = CustomActionResultTarget.MAIN_MENU;
        } else if (type_str.equalsIgnoreCase(CustomActionResultTarget.NONE.name())) {
            type = CustomActionResultTarget.NONE;
        }

        // Any string that matches none of the nine names returns the initial UNKNOWN.
        return type;
    }
}
