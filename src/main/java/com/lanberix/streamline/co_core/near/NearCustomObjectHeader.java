/*
 * Pairs a custom object ID with its view headers, mapped by Gson from the co_id and views keys or
 * restored by Java serialization. Instances are the entries of NearCustomJobHeader's list, and
 * their view counts feed its job total.
 */
package com.lanberix.streamline.co_core.near;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomViewHeader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class NearCustomObjectHeader implements Externalizable {

    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_LIST_VIEWS = "views";
    @SerializedName(KEY_CO_ID)
    @Expose
    private int coID;
    @SerializedName(KEY_LIST_VIEWS)
    @Expose
    private ArrayList<CustomViewHeader> viewHeaders;

    public int getCoID() {
        return coID;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this header; the field stays
     * null until Gson or readExternal sets it.
     */
    public List<CustomViewHeader> getViewHeaders() {
        return viewHeaders;
    }

    public NearCustomObjectHeader() {

    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads coID and then the list, matching writeExternal's order; changing one side alone
        // breaks restoring.
        coID = input.readInt();
        viewHeaders = (ArrayList<CustomViewHeader>) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(coID);
        output.writeObject(viewHeaders);
    }

}
