/*
 * Holds the fields of a password change request. Gson writes each field under the JSON key held in
 * the matching KEY constant. The constructor fills every field except defaultDevice, which stays
 * null unless it is assigned after construction. hashCode looks only at login.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePasswordParameters extends BaseRequestParameters {
	public static final String KEY_SESSION               = "session";
	public static final String KEY_LOGIN                 = "login";
	public static final String KEY_PASSWORD              = "passwd";
	public static final String KEY_NEW_PASSWORD          = "new_passwd";
	public static final String KEY_NEW_PASSWORD_CONFIRM  = "new_passwd_confirm";
	public static final String KEY_VERSION               = "version";
	public static final String KEY_DEFAULT_DEVICE        = "default_device";
	public static final String KEY_DEVICE                = "device";
	@Expose
	@SerializedName (KEY_SESSION)
	public String              session;
	@Expose
	@SerializedName (KEY_LOGIN)
	public String              login;
	@Expose
	@SerializedName (KEY_PASSWORD)
	public String              password;
	@Expose
	@SerializedName (KEY_NEW_PASSWORD)
	public String              newPassword;
	@Expose
	@SerializedName (KEY_NEW_PASSWORD_CONFIRM)
	public String              newPasswordConfirm;
	@Expose
	@SerializedName (KEY_VERSION)
	public String              version;
	/**
	 * The constructor has no parameter for this field, so it keeps its default null until code
	 * sets it directly.
	 */
	@Expose
	@SerializedName (KEY_DEFAULT_DEVICE)
	public String defaultDevice;
	@Expose
	@SerializedName (KEY_DEVICE)
	public String              device;

	/**
	 * Creates an instance of ChangePasswordParameters.
	 *
	 * @param session            the session token
	 * @param login              the username
	 * @param password           the current password
	 * @param newPassword        the new password
	 * @param newPasswordConfirm the new password confirmation
	 * @param version            the app version
	 * @param device             the device
	 */
	public ChangePasswordParameters (
			String session,
			String login,
			String password,
			String newPassword,
			String newPasswordConfirm,
			String version,
			String device
	) {
		// Arguments are stored as given, with no null check and no check that newPassword matches
		// newPasswordConfirm.
		this.session = session;
		this.login = login;
		this.password = password;
		this.newPassword = newPassword;
		this.newPasswordConfirm = newPasswordConfirm;
		this.version = version;
		this.device = device;
	}

	@Override
	public int hashCode () {
		// Instances with the same login hash alike whatever the other fields hold, and a null
		// login throws NullPointerException here.
		return this.login.hashCode();
	}
}
