/*
 * Gson-mapped record of deletions, with a resource string and integer values read from "resource"
 * and "points".
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomObjectMapDeleted {
    @SerializedName("resource")
    @Expose
    public String resource;
    @SerializedName("points")
    @Expose
    public List<Integer> points;
}
