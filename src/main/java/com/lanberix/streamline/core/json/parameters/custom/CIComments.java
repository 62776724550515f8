/*
 * Adds a CI ID, a field ID and a comment text to the custom object ID for a comment on one CI
 * field. Gson sends the comment under the text key, and the hash comes only from the inherited
 * coID.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CIComments extends COIDParameters {

    public static final String KEY_CI_ID = "ci_id";
    @Expose @SerializedName(KEY_CI_ID)
    public int ciID;

    public static final String KEY_FIELD_ID = "field_id";
    @Expose @SerializedName(KEY_FIELD_ID)
    public int fieldID;

    public static final String KEY_TEXT = "text";
    @Expose @SerializedName(KEY_TEXT)
    public String comment;
}
