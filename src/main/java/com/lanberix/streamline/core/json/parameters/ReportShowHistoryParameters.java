/*
 * Sends an integer site id, a string template id and a string object id.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportShowHistoryParameters extends BaseRequestParameters {
  public static final String KEY_SITE_ID      = "site_id";
  public static final String KEY_TEMPLATE_ID  = "template_id";
  public static final String KEY_OBJECT_ID    = "id";

  @Expose
  @SerializedName (KEY_SITE_ID)
  public int    siteID;
  @Expose
  @SerializedName (KEY_TEMPLATE_ID)
  public String templateID;
  @Expose
  @SerializedName (KEY_OBJECT_ID)
  public String objectID;

  @Override
  public int hashCode () {
    // siteID is left out of the hash. Both string ids must be non-null, or this throws
    // NullPointerException.
    return this.templateID.hashCode() + this.objectID.hashCode(); // not really unique
  }
}
