/*
 * Sends a single string id under the id key.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IDStringParameters extends BaseRequestParameters {
  public static final String KEY_ID = "id";

  @Expose
  @SerializedName (KEY_ID)
  public String id;

  @Override
  public int hashCode () {
    // A null id throws NullPointerException, and subclasses that call super.hashCode(), such as
    // InventoryOldObjectParameters, inherit that behaviour.
    return this.id.hashCode();
  }
}
