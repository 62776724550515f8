/*
 * Sends an integer site id and a list of KeepInformation changes, under site_id and changes.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.KeepInformation;

import java.util.List;

public class InventoryOldUpdateResourceParameters extends BaseRequestParameters {
  public static final String KEY_SITE = "site_id";
  public static final String KEY_CHANGES = "changes";

  @Expose
  @SerializedName (KEY_SITE)
  public int siteID;

  @Expose
  @SerializedName (KEY_CHANGES)
  public List<KeepInformation> list;

  @Override
  public int hashCode() {
    // The hash is always 0, so neither the site nor the change list tells instances apart.
    return 0;
  }
}
