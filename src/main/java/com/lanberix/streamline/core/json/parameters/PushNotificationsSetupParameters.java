/*
 * Sends a token and an action string. Unlike the other classes here, its key constants are
 * private.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushNotificationsSetupParameters extends BaseRequestParameters {
	private static final String KEY_ACTION = "action";
	private static final String KEY_TOKEN  = "token";

	@Expose
	@SerializedName(KEY_TOKEN)
	public String token;

	@Expose
	@SerializedName (KEY_ACTION)
	public String action;


	public PushNotificationsSetupParameters (String token, String action) {
		this.token = token;
		this.action = action;
	}

	@Override
	public int hashCode () {
		// Only the token goes into the hash, so the same token with different actions collides; a
		// null token throws NullPointerException.
		return this.token.hashCode();
	}
}
