/*
 * Holds app update details that Gson reads from the server: a version name, a numeric version
 * code, a URL kept under the JSON key "link" and an update message. Only fields marked Expose take
 * part when Gson is set to require it.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An entity that stores information about the new version of the app
 */
public class NewAppVersionInfo {

    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_URL = "link";
    public static final String KEY_UPDATE_MESSAGE = "update_message";

    @SerializedName(KEY_VERSION_NAME)
    @Expose
    public String versionApp;

    @SerializedName(KEY_VERSION_CODE)
    @Expose
    public int versionCode;

    @SerializedName(KEY_URL)
    @Expose
    public String url;

    @SerializedName(KEY_UPDATE_MESSAGE)
    @Expose
    public String updateMessage;
}
