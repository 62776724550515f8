/*
 * Flat, serializable snapshot of a flex item, holding its id and attributes from FlexObject, its
 * value and its flex type. Objects of this class are produced by FlexBase.morphing. The value is
 * stored as Object but set only as text, and the flex type is read from JSON but not written back.
 * objectId, status, tempObjectId and pathToObject carry no Gson annotations and are filled only
 * through their setters.
 */
package com.lanberix.streamline.core.model.flex;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FlexDynamic extends FlexObject implements Serializable {
    public static final String KEY_VALUE = "v";
    public static final String KEY_FLEX_TYPE = "flex_type";

    @Expose
    @SerializedName(KEY_VALUE)
    protected Object value;
    /**
     * serialize = false keeps the type out of JSON output while still letting it be read from
     * JSON.
     */
    @Expose(serialize = false)
    @SerializedName(KEY_FLEX_TYPE)
    protected FlexType flexType;

    protected String objectId;
    protected Status status;
    protected int tempObjectId;
    protected String pathToObject;

    public FlexDynamic() {
        super();
    }

    /**
     * A value filled by Gson with a non-string JSON type is returned as its String.valueOf text.
     */
    public String getValue() {
        if (value == null)
            return null;
        return String.valueOf(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FlexType getFlexType() {
        return flexType;
    }

    public void setFlexType(FlexType flexType) {
        this.flexType = flexType;
    }

    public int getTempObjectId() {
        return tempObjectId;
    }

    public void setTempObjectId(int tempObjectId) {
        this.tempObjectId = tempObjectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * A null value is always empty. Otherwise the item is empty only when the text is empty and
     * there are no attributes, so attributes must be non-null at that point.
     */
    public boolean isEmpty() {
        if (value == null)
            return true;
        return TextUtils.isEmpty(getValue()) && attributes.isEmpty();
    }

    public String getPathToObject() {
        return pathToObject;
    }

    public void setPathToObject(String pathToObject) {
        this.pathToObject = pathToObject;
    }

    public enum Status {
        INVENTORY_NEW_OBJECT_TEMP,
        INVENTORY_NEW_OBJECT_FIXED,
        INVENTORY_UPDATE_OBJECT
    }
}
