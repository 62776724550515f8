/*
 * Holds a title and a group number for creating a chat room.
 */
package com.lanberix.streamline.core.json.parameters.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

public class ChatRoomCreateParameters extends BaseRequestParameters {

  public static final String KEY_TITLE = "title";
  @Expose @SerializedName(KEY_TITLE)
  public String title;

  public static final String KEY_GROUP_ID = "group_id";
  @Expose @SerializedName(KEY_GROUP_ID)
  public int groupID;

  @Override
  public int hashCode() {
    // For title "ab" (hash 3105) and groupID 2 this gives 3105 + 62 = 3167; a null title throws.
    return title.hashCode() + groupID * 31;
  }
}
