/*
 * Turns a JSON string into an Align for Gson, ignoring case: "large" or "left" give LEFT, and
 * "small" or "right" give RIGHT.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.ext.Align;

import java.lang.reflect.Type;

public class StyleCellFontAlignConverter implements JsonDeserializer<Align> {

    @Override
    public Align deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.getAsString().equalsIgnoreCase("large") || json.getAsString().equalsIgnoreCase("left")) {
            return Align.LEFT;
        } else if (json.getAsString().equalsIgnoreCase("small") || json.getAsString().equalsIgnoreCase("right")) {
            return Align.RIGHT;
        }
        // Anything else, for example "center" or "horizontal", falls through to HORIZONTAL, so no
        // input makes this method throw on a string value.
        return Align.HORIZONTAL;
    }
}
