/*
 * Pages through the messages of a chat room by limit, the last known message ID and a direction.
 * hashCode uses only the inherited hash and lastMsgID, so limit and direction do not change it.
 */
package com.lanberix.streamline.core.json.parameters.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.IDParameters;

/**
 * Synchronize messages
 *
 */
public class ChatRoomSyncParameters extends IDParameters {

  public static final String KEY_LIMIT = "limit";
  @Expose @SerializedName(KEY_LIMIT)
  public Integer limit;

  public static final String KEY_LAST_MESSAGE_ID = "last_msg_id";
  @Expose @SerializedName(KEY_LAST_MESSAGE_ID)
  public int lastMsgID;

  @SerializedName(value = KEY_DIRECTION)
  @Expose
  public Direction direction;

  /**
   * Gson writes the constant name, BACK or FORWARD, as the direction value.
   */
  public enum Direction {
    BACK,
    FORWARD
  }

  @Override
  public int hashCode() {
    // Adds lastMsgID to the inherited hash; the direction and the limit are not part of it.
    return super.hashCode() + lastMsgID;
  }

  public static final String KEY_DIRECTION = "direction";
}
