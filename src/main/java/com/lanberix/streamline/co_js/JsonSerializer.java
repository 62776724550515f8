/*
 * Turns an object into its JSON text.
 */
package com.lanberix.streamline.co_js;

public interface JsonSerializer {
    String toJson(Object referenceDetails);
}
