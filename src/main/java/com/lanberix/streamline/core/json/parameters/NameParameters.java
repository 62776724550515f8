/*
 * Sends one name string, which is written under the file_name key.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NameParameters extends BaseRequestParameters {
  public static final String KEY_NAME = "file_name";

  @Expose
  @SerializedName (KEY_NAME)
  public String name;

  @Override
  public int hashCode() {
    // A null name throws NullPointerException.
    return this.name.hashCode();
  }
}
