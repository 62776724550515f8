/*
 * Sends a single enter flag.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SafetyParameters extends BaseRequestParameters {
  public static final String KEY_ENTER = "enter";

  @Expose
  @SerializedName (KEY_ENTER)
  public boolean enter;

  @Override
  public int hashCode () {
    // True hashes to 21 and false to 42.
    return this.enter ? 7 * 3 : 7 * 6;
  }
}
