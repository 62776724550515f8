/*
 * Request body with the email and device strings for a password reset, serialized by Gson under
 * "email" and "device".
 */
package com.lanberix.streamline.core.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

public class ResetPasswordParameters extends BaseRequestParameters {

    public static final String KEY_EMAIL = "email";
    public static final String KEY_DEVICE = "device";

    @Expose
    @SerializedName(KEY_EMAIL)
    public String email;

    @Expose
    @SerializedName(KEY_DEVICE)
    public String device;

    public ResetPasswordParameters(String email, String device) {
        this.email = email;
        this.device = device;
    }

    @Override
    public int hashCode() {
        // Depends on email alone, so two instances with the same email hash equally; a null email
        // throws here.
        return email.hashCode();
    }
}
