/*
 * Carries a string object id, a string site id and a with_child boolean.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InventoryOldMoveAssetParameters extends BaseRequestParameters {
  public static final String KEY_OBJ_ID       = "id";
  public static final String KEY_SITE_ID      = "site_id";
  public static final String KEY_WITH_CHILD   = "with_child";

  @Expose
  @SerializedName (KEY_OBJ_ID)
  public String  objID;
  @Expose
  @SerializedName (KEY_SITE_ID)
  public String  siteID;
  @Expose
  @SerializedName (KEY_WITH_CHILD)
  public boolean withChild;

  @Override
  public int hashCode () {
    // Only siteID goes into the hash, so different objects with the same siteID collide; a null
    // siteID hashes to 0.
    return (siteID == null) ? 0 : siteID.hashCode();
  }
}
