/*
 * Serializes with `Converter.toJSON`, adding no behaviour of its own.
 */
package com.lanberix.streamline.co_js;

import com.lanberix.streamline.utils.Converter;

public class JsonSerializerDefault implements JsonSerializer{
    @Override
    public String toJson(Object referenceDetails) {
        return Converter.toJSON(referenceDetails);
    }
}
