/*
 * Holds a template ID and a site ID for a ticket raise request, serialized by Gson under
 * template_id and site_id.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TicketRaiseParameters extends BaseRequestParameters {

  public static final String KEY_TEMPLATE_ID = "template_id";
  @Expose @SerializedName(KEY_TEMPLATE_ID)
  public String templateId;

  public static final String KEY_SITE_ID = "site_id";
  @Expose @SerializedName(KEY_SITE_ID)
  public Integer siteId;

  @Override
  public int hashCode() {
    // Only templateId feeds the hash; it must be non-null, and siteId has no effect.
    return templateId.hashCode();
  }
}
