/*
 * Deserializes a sort-order string for Gson into LayoutSortOrder: "asc" or "a_z", in any letter
 * case, give A_Z.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;

import java.lang.reflect.Type;

public class SortOrderConverter implements JsonDeserializer<LayoutSortOrder> {

    @Override
    public LayoutSortOrder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.getAsString().equalsIgnoreCase("asc") || json.getAsString().equalsIgnoreCase("a_z")) {
            return LayoutSortOrder.A_Z;
        }
        // Every other string, such as "desc", "z_a" or an empty one, yields Z_A, so an
        // unrecognized value reverses the order instead of failing.
        return LayoutSortOrder.Z_A;
    }
}
