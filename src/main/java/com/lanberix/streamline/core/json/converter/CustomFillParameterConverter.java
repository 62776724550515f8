/*
 * Converts CustomFillParameter objects to and from JSON for Gson, so that the parameter's value is
 * a string inside the app but can travel as a JSON array or object. serialize writes only @Expose
 * fields through a separate Gson and, for ENUM parameters whose value text looks like an array,
 * swaps the quoted string for the parsed array. deserialize reads id, alias, value, default_value
 * and data by hand, storing object and array values as their JSON text. A non-empty data array
 * goes through parseData, which picks one of two layouts from its first element and then uses
 * parseDataItem and parseDataAttribute to build the attribute lists.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterData;
import com.lanberix.streamline.co_core.CustomFillParameterDataAttribute;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.domain.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomFillParameterConverter implements JsonDeserializer<CustomFillParameter>, JsonSerializer<CustomFillParameter> {
    private static final Logger logger = LoggerFactory.getLogger(CustomFillParameterConverter.class);

    @Override
    public JsonElement serialize(CustomFillParameter src, Type typeOfSrc, JsonSerializationContext context) {
        // A fresh Gson with no adapters registered is used, so toJsonTree never calls back into
        // this serialize method; only fields marked @Expose reach the output.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonElement serialized = gson.toJsonTree(src, typeOfSrc);

        // An ENUM value such as "[\"1\",\"2\"]" is written as a real JSON array instead of a
        // quoted string, the reverse of deserialize turning arrays into text. If the text fails to
        // parse, the exception is logged and the plain string from toJsonTree stays in place.
        if (src.getType() == CFType.ENUM && src.getValue() != null && isArray(src.getValue())) {
            try {
                JsonArray jsonArray = gson.fromJson(src.getValue(), JsonArray.class);
                // JsonObject.add replaces the "value" member that toJsonTree already wrote, so the
                // output holds only one "value".
                serialized.getAsJsonObject().add("value", jsonArray);
            } catch (JsonSyntaxException e) {
                logger.toError(e);
            }
        }
        return serialized;
    }

    /**
     * Only the first and last characters are checked, so the contents are not validated here; the
     * parse in serialize decides whether the text is a usable array.
     */
    private boolean isArray(String value) {
        return value.startsWith("[") && value.endsWith("]");
    }

    @Override
    public CustomFillParameter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CustomFillParameter parameter = new CustomFillParameter();

        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, so a
        // bare string or array cannot be read as a parameter.
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement jsonElement = jsonObject.get("id");
        if (jsonElement != null && !jsonElement.isJsonNull())
            parameter.id = jsonElement.getAsInt();

        jsonElement = jsonObject.get("alias");
        if (jsonElement != null && !jsonElement.isJsonNull())
            parameter.alias = jsonElement.getAsString();

        jsonElement = jsonObject.get("value");
        // Used for an empty "value" array and an empty "default_value" object, so both become ""
        // instead of "[]" or "{}".
        String emptyValue = "";
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String value;
            if (jsonElement.isJsonObject())
                value = jsonElement.getAsJsonObject().toString();
            else if (jsonElement.isJsonArray()) {
                // An empty array gives "" while a non-empty one keeps its text, e.g. ["a"] is
                // stored as "[\"a\"]". An object value is always kept as its text, even "{}".
                if (jsonElement.getAsJsonArray().size() > 0)
                    value = jsonElement.getAsJsonArray().toString();
                else
                    value = emptyValue;
            }
            else
                value = jsonElement.getAsString();
            // This turns the "&#3C" and "&#3E" markers back into "<" and ">". It runs for every
            // value shape, including JSON text. A missing or null value leaves both value and old
            // value unset.
            value = value.replaceAll("&#3C", "<").replaceAll("&#3E", ">");
            parameter.setValue(value);
            parameter.setOldValue(value);
        }

        jsonElement = jsonObject.get("default_value");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // For default_value the emptiness rule runs the other way: an empty object becomes ""
            // but an empty array stays "[]". Default values also skip the marker replacement done
            // for value.
            if (jsonElement.isJsonObject())
                parameter.setDefaultValue(jsonElement.getAsJsonObject().size() > 0 ? jsonElement.getAsJsonObject().toString() : emptyValue);
            else if (jsonElement.isJsonArray()) {
                parameter.setDefaultValue(jsonElement.getAsJsonArray().toString());
            } else {
                parameter.setDefaultValue(jsonElement.getAsString());
            }
        }

        jsonElement = jsonObject.get("data");
        // data is read only when it is a non-empty array; any other shape leaves setData uncalled
        // and the parameter keeps whatever data it was created with.
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            if (jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                if (jsonArray.size() > 0) {
                    List<CustomFillParameterData> items = parseData(jsonArray);
                    parameter.setData(items);
                }
            }
        }

        return parameter;
    }

    /**
     * The layout is decided from the first element alone. In the object branch the whole array is
     * handed to parseDataItem, which calls getAsJsonObject on every entry, so a later nested array
     * there throws IllegalStateException.
     */
    protected List<CustomFillParameterData> parseData(JsonArray data) {
        List<CustomFillParameterData> items = new ArrayList<>();
        if (data.size() > 0 && data.get(0).isJsonObject()) {
            // Вариант № 2:
            // данные поля оформлены в виде одного набора атрибут-значений, не разделенных на записи,
            // например, у нас есть два поля enum:
            //      Alias         | Value
            //      Счет-фактура    2
            //      Номер инвойса   1
            // тогда данные полей оформлены так:
            //      "data": [
            //          { "alias":"Счет-фактура","value":"2" },
            //          { "alias":"Номер инвойса","value":"1" }
            //      ]
            List<CustomFillParameterDataAttribute> attributes = parseDataItem(data);
            if (attributes != null) {
                // Passing the whole array yields exactly one record holding every attribute; the
                // two-row enum example becomes one CustomFillParameterData with two attributes.
                items.add(new CustomFillParameterData(attributes));
            }
        } else {
            // Вариант № 1:
            // данные поля разделены на записи, каждая запись - массив атрибут-значений:
            //      "data": [
            //          [ { "alias":"K1","value":"001" }, { "alias":"K2","value":"1" } ],
            //          [ { "alias":"K1","value":"003" }, { "alias":"K2","value":"2" } ]
            //      ]
            for (int i = 0; i < data.size(); i++) {
                JsonElement element = data.get(i);
                // Elements that are JSON null or plain values such as a bare string give null and
                // are skipped, so the result can hold fewer records than data has elements. An
                // object element gives a one-attribute record.
                List<CustomFillParameterDataAttribute> attributes = parseDataItem(element);
                if (attributes != null) {
                    items.add(new CustomFillParameterData(attributes));
                }
            }
        }
        return items;
    }

    private List<CustomFillParameterDataAttribute> parseDataItem(JsonElement element) {
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonObject()) {
                // Arrays.asList returns a fixed-size list, unlike the ArrayList built for the
                // array case, so callers cannot add to a single-attribute record's list.
                return Arrays.asList(parseDataAttribute(element.getAsJsonObject()));
            } else if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                List<CustomFillParameterDataAttribute> attributes = new ArrayList<>(array.size());
                for (int i = 0; i < array.size(); i++) {
                    // Each entry of a record must be a JSON object; any other entry makes
                    // getAsJsonObject throw IllegalStateException.
                    JsonObject jsonItem = array.get(i).getAsJsonObject();
                    attributes.add(parseDataAttribute(jsonItem));
                }
                return attributes;
            }
        }
        return null;
    }

    /**
     * A missing alias or value becomes "" and a missing translated becomes false. has() is true
     * for an explicit JSON null member, and getAsString or getAsBoolean on it throws
     * UnsupportedOperationException.
     */
    private CustomFillParameterDataAttribute parseDataAttribute(JsonObject jsonObject) {
        String alias = "";
        if (jsonObject.has("alias")) {
            alias = jsonObject.get("alias").getAsString();
        }
        String value = "";
        if (jsonObject.has("value")) {
            value = jsonObject.get("value").getAsString();
        }
        boolean translated = false;
        if (jsonObject.has("translated")) {
            translated = jsonObject.get("translated").getAsBoolean();
        }
        return new CustomFillParameterDataAttribute(alias, value, translated);
    }

}
