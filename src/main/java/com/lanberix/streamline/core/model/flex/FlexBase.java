/*
 * Abstract base for items in a flex form tree, holding a name, mandatory and lock flags, an object
 * type, an integer state bit set, a hidden flag and a display-last-value flag. Attribute queries
 * such as isNA or hasPhoto check that the inherited attributes exist before asking hasAttribute.
 * isEditAvailable combines the NA attribute with the lock and hidden flags, and subclasses supply
 * getType and isEmpty. morphing flattens any item into a FlexDynamic that carries its id, type,
 * attributes and value as text.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class FlexBase extends FlexObject {
    public static final String KEY_NAME = "n";
    public static final String KEY_TYPE = "t";
    public static final String KEY_MANDATORY = "m";
    public static final String KEY_LOCK = "l";
    public static final String KEY_OBJECT_TYPE = "object_type";
    public static final String KEY_DLV = "dlv";
    public static final String KEY_STATE = "state";

    private static final int FLAG_IS_MANDATORY = 1 << 1;
    private static final int FLAG_IS_LOCK = 1 << 2;

    @SerializedName(KEY_NAME)
    @Expose
    protected String name;
    @SerializedName(KEY_MANDATORY)
    @Expose
    protected boolean mandatory;
    @SerializedName(KEY_LOCK)
    @Expose
    protected boolean lock;
    @Expose
    @SerializedName(KEY_OBJECT_TYPE)
    protected FlexObjectType objectType;
    @Expose
    @SerializedName(KEY_STATE)
    protected int state;
    @SerializedName(KEY_DLV)
    @Expose
    private boolean dlv;

    /**
     * Set only through setHidden; a hidden item reports isEditAvailable as false.
     */
    protected boolean hidden;

    /**
     * New items start mandatory and unlocked until set otherwise.
     */
    protected FlexBase() {
        mandatory = true;
        lock = false;
    }

    /**
     * With no attributes collection the item is never NA; the same null guard is used by the
     * attribute checks below.
     */
    public boolean isNA() {
        return attributes == null ? false : hasAttribute(FlexAttributeType.NA);
    }

    public boolean hasPhoto() {
        return attributes == null ? false : hasAttribute(FlexAttributeType.PHOTO);
    }

    public boolean hasVideo() {
        return attributes == null ? false : hasAttribute(FlexAttributeType.VIDEO);
    }

    public boolean hasAudio() {
        return attributes == null ? false : hasAttribute(FlexAttributeType.AUDIO);
    }

    public boolean hasComments() {
        return attributes == null ? false : hasAttribute(FlexAttributeType.COMMENT);
    }

    public String getName() {
        return name;
    }

    public abstract FlexType getType();

    public abstract boolean isEmpty();

    public boolean isLock() {
        return lock;
    }

    /**
     * An item can be edited only when it is not marked NA, not locked and not hidden. The folder
     * checks for filled mandatory items rely on this to skip items the user cannot change.
     */
    public boolean isEditAvailable() {
        return !isNA() && !isLock() && !isHidden();
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public FlexObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(FlexObjectType objectType) {
        this.objectType = objectType;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * True only when every bit of flag is set in state; for example state 6 (binary 110) with flag
     * 2 gives true, and with flag 1 gives false.
     */
    protected boolean checkStateFlag(int flag) {
        return (state & flag) == flag;
    }

    /**
     * Flips the bit with XOR only when its current value differs from the one wanted, so the call
     * sets or clears the bit. For example, state 4 with flag 2 and change true becomes 6, and
     * repeating the call leaves it at 6.
     */
    protected void changeStateFlag(int flag, boolean change) {
        if (checkStateFlag(flag) != change) {
            state ^= flag;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setDlv(boolean dlv) {
        this.dlv = dlv;
    }

    public boolean displayLastValue() {
        return dlv;
    }

    @Override
    public String toString() {
        return "FlexBase{" +
                "name='" + name + '\'' +
                ", mandatory=" + mandatory +
                ", lock=" + lock +
                ", state=" + state +
                '}';
    }

    /**
     * A non-folder item counts as changing when it has a value or any attribute.
     */
    public boolean isChanging() {
        boolean result = false;
        // folders count as changing only through their attributes
        if (getType() != FlexType.SET) {
            result = !isEmpty();
        }
        result = result || hasAnyAttribute();
        return result;
    }

    /**
     * Builds a new FlexDynamic and leaves the source object unchanged, apart from sharing its
     * attributes object.
     */
    public static FlexDynamic morphing(FlexBase object) {
        FlexDynamic result = new FlexDynamic();
        result.setId(object.getId());
        result.setFlexType(object.getType());
        // Attributes are passed on only when at least one is present; otherwise the result keeps
        // its own default.
        if (object.hasAnyAttribute())
            result.setAttributes(object.getAttributes());
        result.setHadAttributeWhichWasRemoved(object.isHadAttributeWhichWasRemoved());

        if (object.getType() != FlexType.SET && object.getType() != FlexType.INVENTORY) {
            // Every type other than SET and INVENTORY must be a FlexValue subclass here, or the
            // cast throws ClassCastException.
            FlexValue value = (FlexValue) object;
            String dateFormat = null;
            if (value.getValue() != null) {
                switch (value.getType()) {
                    case DATE:
                    case TIME:
                        // DATE and TIME values become text in this pattern with the UK locale,
                        // which keeps day and month text stable whatever the device locale is.
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(value.getValue());
                        break;
                    default:
                        // Any other value becomes its String.valueOf text; a null value leaves the
                        // result value null.
                        dateFormat = String.valueOf(value.getValue());
                }
            }
            result.setValue(dateFormat);
        }
        return result;
    }
}
