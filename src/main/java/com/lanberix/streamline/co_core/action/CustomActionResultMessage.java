/*
 * Holds a custom action's result message, filled by Gson from exposed fields: a header, an
 * optional list of lines, a text value and a message type. getContent joins the list and the text
 * into one newline-separated string, and isEmpty uses that string to decide whether anything is
 * present.
 */
package com.lanberix.streamline.co_core.action;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomActionResultMessage {
	public static final String KEY_HEADER  = "header";
	public static final String KEY_MESSAGE = "value";
	public static final String KEY_TYPE    = "type";
	public static final String KEY_LIST    = "list";

	@Expose
	@SerializedName(KEY_HEADER)
	public String header;

	@Expose
	@SerializedName(KEY_LIST)
	public String[] list;

	@Expose
	@SerializedName(KEY_MESSAGE)
	public String message;

	@Expose
	@SerializedName(KEY_TYPE)
	public ActionMessageType type;

	public boolean isEmpty() {
		// Empty when both list and message are missing, or when the joined content is only
		// whitespace. For example, the list {" ", ""} with a null message joins to " \n", which
		// trims to empty. The header plays no part.
		return (list == null && TextUtils.isEmpty(message)) || getContent().trim().isEmpty();
	}

	public String getContent() {
		StringBuilder builder = new StringBuilder();

		if (list != null && list.length != 0) {
			// Every item except the last gets a trailing newline, so the list {"a","b"} becomes
			// "a\nb" with nothing after it.
			for (int i = 0; i < list.length - 1; i++) {
				builder.append(list[i]).append("\n");
			}
			builder.append(list[list.length - 1]);
		}
		if (!TextUtils.isEmpty(message)) {
			// The separator is added only when list text came first, so a message on its own has
			// no leading newline.
			if (builder.length() != 0) {
				builder.append("\n");
			}
			builder.append(message);
		}

		return builder.toString();
	}
}
