/*
 * Turns a JSON string into a CustomActionType. Most branches compare the string with a constant
 * name while ignoring case, but MAP_CONTEXT_ITEM is reached through one fixed spelling. Anything
 * else yields UNDEFINED.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.action.CustomActionType;

import java.lang.reflect.Type;

/**
 * Deserializer that converts String to {@link CustomActionType} enum value
 */
public class CustomActionTypeConverter implements JsonDeserializer<CustomActionType> {
    @Override
    public CustomActionType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String typeAsString = json.getAsString();

        // Tests run in order, and the first match returns at once; for example "view_button" skips
        // the two form checks and returns VIEW_BUTTON.
        if (typeAsString.equalsIgnoreCase(CustomActionType.FORM_BUTTON.name())) {
            return CustomActionType.FORM_BUTTON;
        } else if (typeAsString.equalsIgnoreCase(CustomActionType.FORM_CONTEXT_MENU.name())) {
            return CustomActionType.FORM_CONTEXT_MENU;
        } else if (typeAsString.equalsIgnoreCase(CustomActionType.VIEW_BUTTON.name())) {
            return CustomActionType.VIEW_BUTTON;
        } else if (typeAsString.equalsIgnoreCase(CustomActionType.VIEW_CONTEXT_MENU.name())) {
            return CustomActionType.VIEW_CONTEXT_MENU;
        } else if (typeAsString.equalsIgnoreCase(CustomActionType.FIELD_RELATED.name())) {
            return CustomActionType.FIELD_RELATED;
        } else if (typeAsString.equalsIgnoreCase(CustomActionType.MAP_BUTTON.name())) {
            return CustomActionType.MAP_BUTTON;
        } else if (typeAsString.equalsIgnoreCase(CustomActionType.MAP_ITEM.name())) {
            return CustomActionType.MAP_ITEM;
        } else if (typeAsString.equals("map_item_context")) {
            return CustomActionType.MAP_CONTEXT_ITEM;
        } else if (typeAsString.equalsIgnoreCase(CustomActionType.CALENDAR_ACTION.name())) {
            return CustomActionType.CALENDAR_ACTION;
        }

        // Any string that matches no branch ends here instead of raising a parse error.
        return CustomActionType.UNDEFINED;
    }
}
