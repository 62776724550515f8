/*
 * Form display mode with Gson JSON names. fromString matches ACTIONS_ONLY by enum name ignoring
 * case, for example "actions_only", and returns NORMAL for any other text.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum FormMode {
    @SerializedName("normal")
    @Expose
    NORMAL,
    @SerializedName("actions_only")
    @Expose
    ACTIONS_ONLY;

    public static FormMode fromString(String text) {
        if (text.equalsIgnoreCase(ACTIONS_ONLY.toString())) {
            return ACTIONS_ONLY;
        } else {
            return NORMAL;
        }
    }
}
