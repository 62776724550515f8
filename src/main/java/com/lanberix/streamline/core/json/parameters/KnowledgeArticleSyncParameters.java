/*
 * Sends a single keyword string.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KnowledgeArticleSyncParameters extends BaseRequestParameters {
  public static final String KEY_KEYWORD = "keyword";

  @Expose
  @SerializedName (KEY_KEYWORD)
  public String keyword;

  @Override
  public int hashCode () {
    // Every instance hashes to 42, and the keyword has no effect on the hash.
    return 6 * 7;
  }
}
