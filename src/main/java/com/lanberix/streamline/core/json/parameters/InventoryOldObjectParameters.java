/*
 * Adds an integer site id, sent under site_id, to the inherited string id.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InventoryOldObjectParameters extends IDStringParameters {
  public static final String KEY_SITE_ID = "site_id";

  @Expose
  @SerializedName (KEY_SITE_ID)
  public int siteId;

  @Override
  public int hashCode () {
    // Multiplies the id hash by siteId, so a siteId of 0 makes every instance hash to 0.
    return super.hashCode() * this.siteId;
  }
}
