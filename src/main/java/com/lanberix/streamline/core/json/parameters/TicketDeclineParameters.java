/*
 * Adds a reason string to the ID parameters for declining a ticket, sent under the reason key.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TicketDeclineParameters extends IDParameters {

  public static final String KEY_REASON = "reason";
  @Expose @SerializedName(KEY_REASON)
  public String reason;

}
