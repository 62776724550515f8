/*
 * Describes one target of a global reference field: a collection ID, a view ID, a display format
 * and an optional filter, plus a record id that is set separately. Gson maps the exposed fields to
 * the co_id, view_id, display_format and filter keys. writeExternal and readExternal stream coID,
 * viewID, displayFormat and filter in that fixed order.
 */
package com.lanberix.streamline.co_core.field;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Single reference target of a global reference field.\n
 * Description is same to CFReference
 *
 * @see CFReference
 * @see ReferenceData
 */
public class CFGlobalReferenceItem implements ReferenceData, Externalizable {

    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_VIEW_ID = "view_id";
    public static final String KEY_DISPLAY_FORMAT = "display_format";
    public static final String KEY_FILTER = "filter";

    /**
     * Carries no Expose annotation and is not part of the external form, so readExternal never
     * assigns it and an item built by the no-argument constructor keeps id 0.
     */
    private int id;
    @Expose
    @SerializedName(KEY_CO_ID)
    private int coID;
    @Expose
    @SerializedName(KEY_VIEW_ID)
    private int viewID;
    @Expose
    @SerializedName(KEY_DISPLAY_FORMAT)
    private String displayFormat;
    @Expose
    @SerializedName(KEY_FILTER)
    private String filter;

    /**
     * Default constructor
     */
    public CFGlobalReferenceItem() {
        super();
    }

    /**
     * Constructor
     *
     * @param coID
     *         - collection ID
     * @param viewID
     *         - view ID
     */
    public CFGlobalReferenceItem(int coID, int viewID) {
        this.coID = coID;
        this.viewID = viewID;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public int getCoID() {
        return this.coID;
    }

    @Override
    public int getViewID() {
        return this.viewID;
    }

    @Override
    public String getDisplayFormat() {
        return this.displayFormat;
    }

    /**
     * Setter
     *
     * @param displayFormat
     *         - display format
     */
    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    /**
     * Getter
     *
     * @return filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Setter
     *
     * @param filter
     *          - filter
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The read order must match writeExternal exactly; strings that were null when written
        // come back as empty strings, not null.
        this.coID = input.readInt();
        this.viewID = input.readInt();
        this.displayFormat = input.readUTF();
        this.filter = input.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(coID);
        output.writeInt(viewID);
        // writeUTF does not accept null, so a missing format or filter is written as an empty
        // string.
        output.writeUTF(displayFormat != null ? displayFormat : "");
        output.writeUTF(filter != null ? filter : "");
    }

    /**
     * @param id
     *             - primary key of record
     */
    public void setId(int id) {
        this.id = id;
    }

}
