package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a login request status as returned from server:<br/>
 *     e.g. login is not correct, user is not permitted on server
 */

public class LoginRequestCode {

    public static final String KEY_MESSAGE = "message";

    /**
     * Filled from the "message" key of the server response. Stays null when that key is absent.
     */
    @SerializedName(KEY_MESSAGE)
    @Expose
    protected String message;

    public String getMessage() {
        return message;
    }
}
