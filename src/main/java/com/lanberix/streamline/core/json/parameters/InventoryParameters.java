/*
 * Sends an integer site id and a string unit id, the unit id going under the id key.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InventoryParameters extends BaseRequestParameters {
  public static final String KEY_SITE_ID = "site_id";
  public static final String KEY_UNIT_ID = "id";

  @Expose
  @SerializedName (KEY_SITE_ID)
  public int    siteID;

  @Expose
  @SerializedName (KEY_UNIT_ID)
  public String id;

  @Override
  public int hashCode () {
    // For example, siteID 2 and id "a" give 2 * 9 + 97 = 115; a null id throws
    // NullPointerException.
    return this.siteID * 9 + this.id.hashCode();
  }
}
