/*
 * Holds a reference to a list entry: an id, a time, fill parameters and a display name, mapped to
 * JSON keys through Gson. It can be built from a CustomInstance and turned back into one with
 * toCustomInstance, which carries over id, time, parameters and display name. Equality and hash
 * use only the id. The offline edit and the checked flag have no @Expose annotation.
 */
package com.lanberix.streamline.co_core.ext;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.OfflineEdit;

import java.util.ArrayList;
import java.util.List;

public class ReferenceToListValue implements CustomFillParameterHolder {

    public static final String KEY_ID = "id";
    public static final String KEY_TIME = "time";
    public static final String KEY_DYNAMIC = "dynamic";
    public static final String KEY_NAME = "name";

    @SerializedName(KEY_ID)
    @Expose
    public int id;

    @SerializedName(KEY_TIME)
    @Expose
    public long time;
    @SerializedName(KEY_DYNAMIC)
    @Expose
    public List<CustomFillParameter> dynamic;

    @SerializedName(KEY_NAME)
    @Expose
    public String visualValue;

    public OfflineEdit offlineEdit;
    public boolean checked;


    public ReferenceToListValue() {
    }

    /**
     * Takes id, time and the parameter list from the instance. The display name is set only when
     * the server-generated name is non-empty, so otherwise it stays null. The offline edit is kept
     * so that isEditedOffline can check it.
     */
    public ReferenceToListValue(CustomInstance instance) {
        this.id = instance.getID();
        this.time = instance.getTime();
        this.dynamic = instance.getFillParameters();

        if (!TextUtils.isEmpty(instance.getServerGeneratedName())) {
            this.visualValue = instance.getServerGeneratedName();
        }
        this.offlineEdit = instance.getOfflineEdit();
    }

    /**
     * Leaves time at 0 and offlineEdit null.
     */
    public ReferenceToListValue(int id, List<CustomFillParameter> dynamic, String visualValue) {
        this.id = id;
        this.dynamic = dynamic;
        this.visualValue = visualValue;
    }

    /**
     * Builds an instance with status NOT_DEFINED. The visual value becomes its server-generated
     * name even when it is null.
     */
    public CustomInstance toCustomInstance(String owner, int coId) {
        CustomInstance instance = new CustomInstance(owner, coId, this.id, this.time, this.dynamic, InstanceStatuses.NOT_DEFINED);
        instance.setServerGeneratedName(visualValue);
        return instance;
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * Two values with the same id are equal whatever their time, parameters or name; hashCode
     * returns the id to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ReferenceToListValue))
            return false;
        return id == ((ReferenceToListValue) obj).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("RTL id '%d', visual vlaue '%s'", id, visualValue);
    }

    @Override
    public List<CustomFillParameter> getFillParameters() {
        return dynamic;
    }

    @Override
    public void setFillParameters(ArrayList<CustomFillParameter> fillParameters) {
        dynamic = fillParameters;
    }

    /**
     * True only when an offline edit exists and its type is not NONE. A null offlineEdit, as after
     * the id-based constructor, gives false.
     */
    public boolean isEditedOffline() {
        return offlineEdit != null && offlineEdit.getType() != OfflineEdit.Type.NONE;
    }

    public OfflineEdit getOfflineEdit() {
        return offlineEdit;
    }
}
