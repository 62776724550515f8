/*
 * Resolves a JSON string to the SearchOnMap constant whose toString() matches it, ignoring case,
 * and falls back to DISABLED.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.ext.SearchOnMap;

import java.lang.reflect.Type;

public class SearchOnMapConverter implements JsonDeserializer<SearchOnMap> {
    @Override
    public SearchOnMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // This is a linear scan over values() that compares against toString(), not name(). Any
        // unrecognized text returns DISABLED instead of throwing.
        for (SearchOnMap searchOnMap : SearchOnMap.values()) {
            if (searchOnMap.toString().equalsIgnoreCase(json.getAsString())) {
                return searchOnMap;
            }
        }
        return SearchOnMap.DISABLED;
    }
}
