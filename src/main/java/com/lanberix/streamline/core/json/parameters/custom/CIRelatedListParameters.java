/*
 * Asks for a page of CIs related to one CI, using group, ID, search text, limit and offset. The
 * hash comes only from the inherited coID.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CIRelatedListParameters extends COIDParameters {

  public static final String KEY_GROUP = "group";
  @Expose @SerializedName(KEY_GROUP)
  public Object groupID;

  public static final String KEY_CI_ID = "ci_id";
  @Expose @SerializedName(KEY_CI_ID)
  public int ciID;

  public static final String KEY_ID = "id";
  @Expose @SerializedName(KEY_ID)
  public long id;

  public static final String KEY_LIMIT = "limit";
  /**
   * A primitive int, so limit and offset are always sent, as 0 when unset.
   */
  @Expose @SerializedName(KEY_LIMIT)
  public int limit;

  public static final String KEY_OFFSET = "offset";
  @Expose @SerializedName(KEY_OFFSET)
  public int offset;

  public static final String KEY_QUERY = "search";
  @Expose @SerializedName(KEY_QUERY)
  public String query;
}
