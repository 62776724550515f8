/*
 * Sends a list of integer ids under the ids key.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IDsParameters extends BaseRequestParameters {
  public static final String KEY_IDS = "ids";

  @Expose
  @SerializedName (KEY_IDS)
  public List<Integer> ids;

  @Override
  public int hashCode () {
    // Starts at 31 and adds 13 times each id, so [1, 2] gives 31 + 13 + 26 = 70. Order does not
    // matter, and a null list or a null element throws.
    int hash = 31;
    for (Integer id : this.ids) {
      hash += id * 13;
    }
    return hash;
  }
}
