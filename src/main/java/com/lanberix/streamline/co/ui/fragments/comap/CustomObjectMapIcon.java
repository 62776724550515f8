/*
 * Icon shapes, each tied to the lowercase JSON string Gson reads and writes for it. Under Gson's
 * default enum handling, a string not listed here deserializes to null.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum CustomObjectMapIcon {
    @SerializedName("rectangle")  @Expose
    RECTANGLE,
    @SerializedName("ring")       @Expose
    RING,
    @SerializedName("square")     @Expose
    SQUARE,
    @SerializedName("circle")     @Expose
    CIRCLE,
    @SerializedName("triangle")   @Expose
    TRIANGLE,
    @SerializedName("hexagon")    @Expose
    HEXAGON,
    @SerializedName("octagon")    @Expose
    OCTAGON
}
