/*
 * Inventory unit acting as a container: an ordered list of child objects, a string map of extra
 * details and a flag allowing name edits, which defaults to false. It counts as empty when it has
 * no children.
 */
package com.lanberix.streamline.core.model.flex.inventory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlexInventoryUnit extends FlexInventoryBase implements FlexContainer, Serializable {
    public static final String KEY_NAME_EDITABLE = "name_edit";
    public static final String KEY_ADDITIONAL_INF = "additional";
    public static final String KEY_CONTENT = "objects";

    @Expose
    @SerializedName(KEY_NAME_EDITABLE)
    protected boolean editNameAvailable;

    @Expose
    @SerializedName(KEY_ADDITIONAL_INF)
    protected HashMap<String, String> additional = new HashMap<>();

    @Expose
    @SerializedName(KEY_CONTENT)
    protected ArrayList<FlexBase> content = new ArrayList<>();

    public FlexInventoryUnit() {
        this.inventoryType = FlexInventoryType.UNIT;
    }

    @Override
    public boolean isEditNameAvailable() {
        return editNameAvailable;
    }

    public void setEditNameAvailable(boolean editNameAvailable) {
        this.editNameAvailable = editNameAvailable;
    }

    @Override
    public boolean isEmpty() {
        return content == null || content.isEmpty();
    }

    public void setContent(List<FlexBase> content) {
        // Null or empty input is ignored, so this replaces the contents but cannot clear them.
        if (content == null || content.isEmpty()) return;
        this.content.clear();
        this.content.addAll(content);
    }

    public void addInventoryBase(FlexInventoryBase inventoryBase) {
        // Same effect as add, limited to inventory entries, so units and slots can nest inside a
        // unit.
        this.content.add(inventoryBase);
    }

    public void setAdditional(Map<String, String> additional) {
        if (additional == null || additional.isEmpty()) return;
        this.additional.clear();
        // Same rule as setContent: a null or empty map leaves the current entries in place.
        this.additional.putAll(additional);
    }

    /**
     * Returns the live map, so changes a caller makes apply to this unit directly; getContent does
     * the same for the list.
     */
    public HashMap<String, String> getAdditional() {
        return additional;
    }

    @Override
    public void add(FlexBase object) {
        this.content.add(object);
    }

    @Override
    public List<FlexBase> getContent() {
        return this.content;
    }

    @Override
    public void insert(int pos, FlexBase flexBase) {
        // pos must lie within 0..size, otherwise ArrayList throws IndexOutOfBoundsException.
        content.add(pos, flexBase);
    }

    @Override
    public void addAll(List<FlexBase> objects) {
        // Appends in order; a null or empty list changes nothing.
        if (objects == null || objects.isEmpty()) return;
        this.content.addAll(objects);
    }
}
