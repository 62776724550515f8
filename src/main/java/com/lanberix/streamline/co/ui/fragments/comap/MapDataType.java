/*
 * Three geometry kinds, line, point and polygon, which Gson reads and writes as those lowercase
 * JSON strings.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum MapDataType {

    @Expose
    @SerializedName("line")
    LINE,
    @Expose
    @SerializedName("point")
    POINT,
    @Expose
    @SerializedName("polygon")
    POLYGON;

}
