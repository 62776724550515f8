/*
 * Gson model for a response that carries only a hash string under the "hash" key.
 */
package com.lanberix.streamline.core.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HashResponse {

    public static final String HASH = "hash";

    @Expose
    @SerializedName(HASH)
    public String hash;

    public HashResponse() {
    }
}
