/*
 * Gson-mapped pair of an int read from the JSON key "object" and a set of instance ids read from
 * "instances".
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashSet;

public class RecentlySyncedInstances {

    @SerializedName("object") @Expose public int object;
    @SerializedName("instances") @Expose public HashSet<Integer> instances;
}
