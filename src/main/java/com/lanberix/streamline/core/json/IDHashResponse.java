/*
 * Gson model that adds an integer "id" to the inherited hash; the constructor sets both fields
 * directly.
 */
package com.lanberix.streamline.core.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IDHashResponse extends HashResponse {

    public static final String KEY_ID = "id";

    @Expose
    @SerializedName(KEY_ID)
    public int id;

    public IDHashResponse(int id, String hash) {
        this.id = id;
        this.hash = hash;
    }
}
