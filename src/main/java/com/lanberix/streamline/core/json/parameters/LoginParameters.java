package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.utils.SecretChars;

import java.util.Date;

public class LoginParameters extends BaseRequestParameters {
	public static final String KEY_LOGIN                  = "login";
	public static final String KEY_PASSWORD               = "passwd";
	public static final String KEY_VERSION                = "version";
	public static final String KEY_OLD_DEVICE             = "old_device";
	public static final String KEY_SESSION                = "session";
	public static final String KEY_FAILED_ATTEMPTS        = "failed_attempts";
	public static final String KEY_OPERATING_SYSTEM       = "operating_system";
	public static final String KEY_VERSION_CHANGED_ON     = "version_changed_on";
	public static final String KEY_DEVICE_MODEL           = "device_model";
	public static final String KEY_OTP_TOKEN              = "otp_token";
	public static final String KEY_OTP_CODE               = "otp_code";
	public static final String KEY_SSO_TOKEN              = "sso_token";
	/**
	 * This key is sent as written, in camel case, unlike the other keys.
	 */
	public static final String KEY_X_TIMEZONE_OFFSET      = "XTimezoneOffset";

	public static final String KEY_RELEASE_CODE           = "release_code";
	public static final String KEY_DEFAULT_DEVICE         = "default_device";
	public static final String KEY_DEVICE                 = "device";

	@Expose
	@SerializedName (KEY_LOGIN)
	public String          login;
	@Expose
	@SerializedName (KEY_PASSWORD)
	public SecretChars password;
	@Expose
	@SerializedName (KEY_VERSION)
	public String          version;
	@Expose
	@SerializedName (KEY_OLD_DEVICE)
	public String          oldDevice;
	@Expose
	@SerializedName (KEY_SESSION)
	public String          session;
	@Expose
	@SerializedName (KEY_FAILED_ATTEMPTS)
	public String          failedAttempts;
	@Expose
	@SerializedName (KEY_OPERATING_SYSTEM)
	public String          operationSystem;
	@Expose
	@SerializedName (KEY_VERSION_CHANGED_ON)
	public Date            versionChangedOn;
	@Expose
	@SerializedName (KEY_DEVICE_MODEL)
	public String          deviceModel;
	@Expose
	@SerializedName (KEY_OTP_TOKEN)
	public String          otpToken;
	@Expose
	@SerializedName (KEY_OTP_CODE)
	public String          otpCode;
	@Expose
	@SerializedName (KEY_SSO_TOKEN)
	public String          ssoToken;
	/**
	 * A primitive double, so it is always present, with 0.0 meaning no offset.
	 */
	@Expose
	@SerializedName (KEY_X_TIMEZONE_OFFSET)
	public double          timezoneOffset;
	@Expose
	@SerializedName (KEY_RELEASE_CODE)
	public String              releaseCode;
	/**
	 * The constructor never sets defaultDevice, so it stays null unless assigned directly.
	 */
	@Expose
	@SerializedName (KEY_DEFAULT_DEVICE)
	public String              defaultDevice;
	@Expose
	@SerializedName (KEY_DEVICE)
	public String              device;

	/**
	 * Creates an instance of LoginParameters.
	 *
	 * @param login           the User login name.
	 * @param password        the password field.
	 * @param version         the application version.
	 * @param releaseCode     the application release code.
	 * @param device          the device.
	 * @param oldDevice       the old device
	 * @param session         the session token value
	 * @param failedAttempts  the failed attempt counter.
	 * @param operationSystem the device operation system name.
	 * @param versionChangedOn the version change date.
	 * @param deviceModel     the device model name.
	 * @param otpToken        the two-factor authentication token.
	 * @param otpCode         the two-factor authentication code.
	 * @param ssoToken        the single sign on token
	 * @param timezoneOffset  the device time zone offset.
	 */
	public LoginParameters (
			String login,
			SecretChars password,
			String version,
			String releaseCode,
			String device,
			String oldDevice,
			String session,
			String failedAttempts,
			String operationSystem,
			Date versionChangedOn,
			String deviceModel,
			String otpToken,
			String otpCode,
			String ssoToken,
			double timezoneOffset
	) {
		this.login = login;
		this.password = password;
		this.version = version;
		this.releaseCode = releaseCode;
		this.device = device;
		this.oldDevice = oldDevice;
		this.session = session;
		this.failedAttempts = failedAttempts;
		this.operationSystem = operationSystem;
		this.versionChangedOn = versionChangedOn;
		this.deviceModel = deviceModel;
		this.otpToken = otpToken;
		this.otpCode = otpCode;
		this.ssoToken = ssoToken;
		this.timezoneOffset = timezoneOffset;
	}

	/**
	 * Only login feeds the hash, so requests for the same login hash alike regardless of password,
	 * tokens or device; login must be non-null.
	 */
	@Override
	public int hashCode () {
		return this.login.hashCode();
	}
}
