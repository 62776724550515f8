/*
 * Maps a UI event name to a UIEvent for Gson, ignoring case, with "on_submit", "on_load" and
 * "on_attachment_add" checked in that order.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.ext.UIEvent;

import java.lang.reflect.Type;

public class UIEventConverter implements JsonDeserializer<UIEvent> {

    @Override
    public UIEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.getAsString().equalsIgnoreCase("on_submit")) {
            return UIEvent.ON_SUBMIT;
        } else if (json.getAsString().equalsIgnoreCase("on_load")) {
            return UIEvent.ON_LOAD;
        } else if (json.getAsString().equalsIgnoreCase("on_attachment_add")) {
            return UIEvent.ON_ATTACHMENT_ADD;
        }
        // ON_CHANGE is the fallback, so "on_change" and every unrecognized name both produce it.
        return UIEvent.ON_CHANGE;
    }
}
