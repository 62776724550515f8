/*
 * Reads a font size string for Gson without regard to case, giving LARGE for "large" and SMALL for
 * "small".
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.ext.FontSize;

import java.lang.reflect.Type;

public class StyleCellFontSizeConverter implements JsonDeserializer<FontSize> {

    @Override
    public FontSize deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.getAsString().equalsIgnoreCase("large")) {
            return FontSize.LARGE;
        } else if (json.getAsString().equalsIgnoreCase("small")) {
            return FontSize.SMALL;
        }
        // Every other value, "normal" and unknown names alike, becomes NORMAL, so an unknown size
        // never fails here.
        return FontSize.NORMAL;
    }
}
