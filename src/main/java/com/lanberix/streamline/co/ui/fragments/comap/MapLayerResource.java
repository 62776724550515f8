/*
 * Kinds of map layer source; Gson reads and writes each one as its lower-case name, for example
 * "kmz" for KMZ.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum MapLayerResource {

    @Expose
    @SerializedName("site")
    SITE,

    @Expose
    @SerializedName("user")
    USER,

    @Expose
    @SerializedName("custom")
    CUSTOM,

    @Expose
    @SerializedName("kmz")
    KMZ

}
