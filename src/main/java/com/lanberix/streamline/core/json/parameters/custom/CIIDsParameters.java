/*
 * Lists several CI IDs within one custom object; the hash sums over the IDs and ignores coID.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CIIDsParameters extends COIDParameters {

    public static final String KEY_ID = "ids";
    @Expose @SerializedName(KEY_ID)
    public List<Integer> ids;

    @Override
    public int hashCode() {
        int result = 31;
        // The list and its elements must be non-null for unboxing; ids [1, 2] give 31 + 13 + 26 =
        // 70.
        for (int item : ids) {
            result += item * 13;
        }
        return result;
    }
}
