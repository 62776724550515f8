/*
 * Sends a single integer id under the id key, and that id is also the hash.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IDParameters extends BaseRequestParameters {
  public static final String KEY_ID = "id";

  @Expose
  @SerializedName (KEY_ID)
  public int id;

  @Override
  public int hashCode () {
    // An unset id keeps its default 0 and so hashes to 0.
    return this.id;
  }
}
