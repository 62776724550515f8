/*
 * Extends the base CustomFillParameter deserializer with the extra fields a backup carries and
 * adds a matching serializer for them. Deserialization first lets the parent converter build the
 * object. It then sets value, old value, default value, field type and data from the same JSON
 * object. Serialization writes the id plus whichever of those fields are non-null, and delegates
 * their encoding to the Gson context.
 */
package com.lanberix.streamline.core.json.converter.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterData;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.core.json.converter.CustomFillParameterConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomFillParameterBackupConverter extends CustomFillParameterConverter implements JsonSerializer<CustomFillParameter> {

    public static final String KEY_OLD_VALUE = "old_value";
    public static final String KEY_FIELD_TYPE = "field_type";

    @Override
    public CustomFillParameter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // The parent builds the object from the same JSON first, and the steps below then set the
        // backup fields on top of whatever it filled in.
        CustomFillParameter customFillParameter = super.deserialize(json, typeOfT, context);

        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement jsonElement = jsonObject.get("value");
        // A value is stored in one of three shapes. An object keeps its JSON text, so {"a":1}
        // becomes the string {"a":1}. An array becomes a list of integers, so [3,5] gives [3, 5].
        // Any primitive is read as a string, so 7 becomes "7". A missing key or JSON null leaves
        // the value as the parent set it.
        if (jsonElement != null && !jsonElement.isJsonNull()) {

            if (jsonElement.isJsonObject()) {
                customFillParameter.setValue(jsonElement.getAsJsonObject().toString());

            } else if (jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                ArrayList<Integer> integers = new ArrayList<>(jsonArray.size());
                for (JsonElement element : jsonArray) {
                    // Every element must convert to an int; a non-numeric string element such as
                    // "x" makes getAsInt throw a NumberFormatException.
                    integers.add(element.getAsInt());
                }

                customFillParameter.setValue(integers);
            } else {
                customFillParameter.setValue(jsonElement.getAsString());
            }
        }

        jsonElement = jsonObject.get(KEY_OLD_VALUE);
        // The old value follows the same three-shape rule as the value above, and is likewise left
        // untouched when missing or null.
        if (jsonElement != null && !jsonElement.isJsonNull()) {

            if (jsonElement.isJsonObject()) {
                customFillParameter.setOldValue(jsonElement.getAsJsonObject().toString());

            } else if (jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                ArrayList<Integer> integers = new ArrayList<>(jsonArray.size());
                for (JsonElement element : jsonArray) {
                    integers.add(element.getAsInt());
                }

                customFillParameter.setOldValue(integers);
            } else {
                customFillParameter.setOldValue(jsonElement.getAsString());
            }
        }

        jsonElement = jsonObject.get("default_value");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // A default value of any primitive kind is kept as its string form, so a number 5 is
            // stored as "5".
            customFillParameter.setDefaultValue(jsonElement.getAsString());
        }

        jsonElement = jsonObject.get(KEY_FIELD_TYPE);
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // The field type is decoded through the context, so the CFType adapter registered on
            // the Gson instance, if any, decides which strings are accepted.
            CFType type = context.<CFType>deserialize(jsonElement, CFType.class);
            customFillParameter.setFieldType(type);
        }

        jsonElement = jsonObject.get("data");
        // Data is read only when it is an array; an object or primitive under "data" is ignored
        // instead of causing a failure.
        if (jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            List<CustomFillParameterData> items = parseData(jsonArray);
            customFillParameter.setData(items);
        }

        return customFillParameter;
    }

    /**
     * Writes the id always and each other field only when it is non-null. The keys match the ones
     * deserialize reads. Value and old value are passed through context.serialize, so their JSON
     * shape follows the runtime type the getters return: a list becomes a JSON array and a string
     * becomes a JSON string.
     */
    @Override
    public JsonElement serialize(CustomFillParameter src, Type typeOfSrc, JsonSerializationContext context) {

        JsonObject result = new JsonObject();

        result.addProperty("id", src.id);

        Object value = src.getValueAsObject();
        if (value != null) {
            result.add("value", context.serialize(value));
        }

        Object oldValue = src.getOldValueAsObject();
        if (oldValue != null) {
            result.add(KEY_OLD_VALUE, context.serialize(oldValue));
        }

        if (src.getDefaultValue() != null) {
            result.addProperty("default_value", src.getDefaultValue());
        }

        if (src.getData() != null) {
            result.add("data", context.serialize(src.getData()));
        }

        if (src.getType() != null) {
            // The type is written under the field type key, which deserialize reads back through
            // setFieldType.
            result.add(KEY_FIELD_TYPE, context.serialize(src.getType()));
        }
        
        return result;
    }
}
