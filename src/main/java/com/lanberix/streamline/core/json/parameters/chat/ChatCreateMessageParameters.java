/*
 * Adds a message text and a send date to the ID parameters of a chat request. hashCode sums the
 * inherited hash with the hashes of both fields.
 */
package com.lanberix.streamline.core.json.parameters.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.IDParameters;

import java.util.Date;

public class ChatCreateMessageParameters extends IDParameters {

  public static final String KEY_MESSAGE = "message";
  @Expose @SerializedName(KEY_MESSAGE)
  public String message;

  public static final String KEY_DATE = "date";
  @Expose @SerializedName(KEY_DATE)
  public Date date;

  @Override
  public int hashCode() {
    // Both message and date must be non-null, or this throws NullPointerException.
    return super.hashCode() + message.hashCode() + date.hashCode();
  }
}
