/*
 * Gson model of an equipment group, holding a name and its items read from the keys held in
 * KEY_NAME and KEY_ITEMS.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of equipment, as the "equipment" command returns it.
 */
public class EquipmentHead {

    public static final String KEY_NAME = "name";
    public static final String KEY_ITEMS = "items";

    @Expose
    @SerializedName(KEY_NAME)
    private String name;

    @Expose
    @SerializedName(KEY_ITEMS)
    private ArrayList<EquipmentItem> equipmentItems;

    public String getName() {
        return name;
    }

    public List<EquipmentItem> getEquipmentItems() {
        // A reply without items gets an empty list stored in the field rather than null. The field
        // itself is returned, so changes to the list stay in the object.
        if (equipmentItems == null) {
            equipmentItems = new ArrayList<>(0);
        }
        return equipmentItems;
    }
}
