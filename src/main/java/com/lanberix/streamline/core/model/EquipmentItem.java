/*
 * Holds one equipment entry: id, name and quantity are read from JSON through Gson, while the two
 * marks are set only in memory through their setters.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One piece of equipment of a group. available and unavailable are the user's marks before the
 * list is approved.
 */
public class EquipmentItem {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_QUANTITY = "quantity";

    @Expose
    @SerializedName(KEY_ID)
    private int id;

    @Expose
    @SerializedName(KEY_NAME)
    private String name;

    @Expose
    @SerializedName(KEY_QUANTITY)
    private int quantity;

    private boolean available;
    private boolean unavailable;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isUnavailable() {
        return unavailable;
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }
}
