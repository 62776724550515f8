/*
 * Asks for journal entries of an object, limited to given instances and fields. It hashes on both
 * id lists.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JournalListParameters extends COIDParameters{

    public static final String KEY_CI_IDS    = "ci_ids";
    public static final String KEY_FIELD_IDS = "field_ids";

    @Expose @SerializedName(KEY_CI_IDS) public List<Integer> ciIDs;
    @Expose @SerializedName(KEY_FIELD_IDS) public List<Integer> fieldIDs;

    @Override
    public int hashCode() {
        // Both lists must be non-null and hold no null elements, or unboxing throws. For ciIDs
        // [1,2] and fieldIDs [3] the hash is 31+13+26+39 = 109. The hash ignores order and which
        // list holds an id.
        int hashcode = 31;
        for (int i : ciIDs) {
            hashcode += 13 * i;
        }
        for (int i : fieldIDs) {
            hashcode += 13 * i;
        }
        return hashcode;
    }

}
