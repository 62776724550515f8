/*
 * A slot with id, name and part or serial number, read by Gson, and offered as one selectable item
 * in a variant dialog. Its display text combines the name with whichever number is present.
 */
package com.lanberix.streamline.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup.VariantItem;

import java.util.Collections;
import java.util.List;

public class Slot implements VariantItem {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_PN  = "pn";
    public static final String KEY_SN = "sn";

    @Expose
    @SerializedName(KEY_ID)
    private String id;

    @Expose
    @SerializedName(KEY_NAME)
    private String name;

    @Expose
    @SerializedName(KEY_PN)
    private String pn;

    @Expose
    @SerializedName(KEY_SN)
    private String sn;

    /**
     * Not exposed to Gson; it only chooses the label printed before the number.
     */
    private boolean forAdd;

    public void setForAdd(boolean forAdd) {
        this.forAdd = forAdd;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerial(){
        // Prefers pn; the result is null only when both pn and sn are null.
        return pn == null ? sn : pn;
    }

    @Override
    public String getValueFromString() {
        String descKey =  forAdd ? "PN: " : "SN :";
        String serial = getSerial();
        // Example: name "Card", pn "123", forAdd true gives "Card\nPN: 123"; a null or empty
        // serial gives just "Card".
        if (!TextUtils.isEmpty(serial)) {
            return getName() + "\n" + descKey + serial;
        } else {
            return getName();
        }
    }

    @Override
    public int getVariantId() {
        // Slot does not override hashCode, so this is the identity hash, and two slots with the
        // same fields get different ids.
        return this.hashCode();
    }

    @Override
    public List<? extends VariantItem> getSubVariants() {
        return Collections.emptyList();
    }

}
