/*
 * Request body that sends the elements of a collection as a JSON array under the "list" key.
 */
package com.lanberix.streamline.core.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

import java.util.Collection;

public class RequestListParameters extends BaseRequestParameters {

    public static final String KEY_LIST = "list";

    @Expose
    @SerializedName(KEY_LIST)
    protected Object[] objects;

    /**
     * Copies the elements in the collection's iteration order into a new array; a null or empty
     * collection throws IllegalStateException, so no instance holds an empty list.
     */
    public RequestListParameters(Collection collection) {
        if (collection==null || collection.isEmpty())
            throw new IllegalStateException("Collection can not be empty");
        objects = new Object[collection.size()];
        int i = 0;
        for (Object element : collection) {
            objects[i++] = element;
        }
    }

    @Override
    public int hashCode() {
        // Returns the same constant for every instance, whatever the list holds.
        return 4786;
    }
}
