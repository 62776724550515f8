/*
 * Sends a single boolean status.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusParameters extends BaseRequestParameters {
  public static final String KEY_STATUS = "status";

  @Expose
  @SerializedName (KEY_STATUS)
  public boolean status;

  @Override
  public int hashCode () {
    // True hashes to 11 and false to 22.
    return this.status ? 7 + 4 : 2 * 11;
  }
}
