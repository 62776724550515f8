/*
 * The case change a rule applies to text. Gson reads "none", "lowercase" and "uppercase", and NONE
 * is the AppearanceRule default that also replaces null on write.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum Transformation {
    @Expose
    @SerializedName("none")
    NONE,

    @Expose
    @SerializedName("lowercase")
    LOWERCASE,

    @Expose
    @SerializedName("uppercase")
    UPPERCASE;
}
