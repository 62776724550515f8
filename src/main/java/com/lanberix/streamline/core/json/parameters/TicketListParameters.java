package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds two filter strings, to_me and user_role, for a ticket list request.
 */
public class TicketListParameters extends BaseRequestParameters {

  public static final String KEY_TO_ME = "to_me";
  @Expose @SerializedName(KEY_TO_ME)
  public String toMe;

  public static final String KEY_USER_ROLE = "user_role";
  @Expose @SerializedName(KEY_USER_ROLE)
  public String userRole;

  @Override
  public int hashCode() {
    // Fixed at 11 for all instances, whatever the filter values are.
    return 11;
  }
}
