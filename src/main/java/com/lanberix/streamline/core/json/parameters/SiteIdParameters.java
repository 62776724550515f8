/*
 * Sends one integer site id, which is also returned as the hash.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SiteIdParameters extends BaseRequestParameters {
  public static final String KEY_SITE_ID = "site_id";

  @Expose
  @SerializedName (KEY_SITE_ID)
  public int siteId;

  @Override
  public int hashCode () {
    // An unset siteId keeps its default 0 and so hashes to 0.
    return this.siteId;
  }
}
