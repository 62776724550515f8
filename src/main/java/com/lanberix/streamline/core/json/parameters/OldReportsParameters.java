/*
 * Sends a site id and an activity id. Both are boxed Integers, so either can be null.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OldReportsParameters extends BaseRequestParameters {
  public static final String KEY_SITE_ID      = "site_id";
  public static final String KEY_ACTIVITY_ID  = "activity_id";

  @Expose
  @SerializedName (KEY_SITE_ID)
  public Integer siteId;
  @Expose
  @SerializedName (KEY_ACTIVITY_ID)
  public Integer activityId;

  @Override
  public int hashCode () {
    // Adds up whichever ids are present. Site 3 with activity 4 gives 7, the same as site 4 with
    // activity 3, and two nulls give 0.
    int id = 0;
    if (this.siteId != null) id += this.siteId;
    if (this.activityId != null) id += this.activityId;
    return id;
  }
}
