package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendLoginCodeParameters extends BaseRequestParameters {
	public static final String KEY_CODE = "code";

	@Expose
	@SerializedName (KEY_CODE)
	public String code;

	/**
	 * Crates an instance of SendLoginCodeParameters.
	 *
	 * @param code         Two Factor Authentication code provided to for complete login on username/password.
	 *                     This request is part of Two Factor Authentication login process
	 */
	public SendLoginCodeParameters(
			String code
	) {
		this.code = code;
	}

	/**
	 * code must be non-null before hashing.
	 */
	@Override
	public int hashCode () {
		return this.code.hashCode();
	}
}
