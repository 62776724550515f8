/*
 * Captures the changeable per-screen state of a CField: id, value strings, label, hide, mandatory,
 * lock and the attachment/comment switches. It can be stored through Java serialization and later
 * put back with CField.applySnapshot. writeExternal and readExternal use the same field order and
 * encode null strings as the text "null".
 */
package com.lanberix.streamline.co_core.field;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FieldSnapshot implements Externalizable {

    /**
     * Marker for null strings; a real value of "null" also reads back as null.
     */
    private static final String NULL_VALUE = "null";
    public int id;
    public String value;
    public String initialValue;
    public String defaultValue;
    public String label;
    public boolean hide;
    public boolean mandatory;
    public boolean locked;
    public Boolean isAttachmentEnabled;
    public Boolean isCommentEnabled;

    public FieldSnapshot(){}

    public FieldSnapshot(CField field){
        this.id = field.getId();
        this.value = field.getValue();
        this.initialValue = field.getInitialValue();
        this.defaultValue = field.getDefaultValue();
        this.label = field.getLabel();
        // Takes isHide, which is true for system fields even when hide is false.
        this.hide = field.isHide();
        this.mandatory = field.isMandatory();
        this.locked = field.isLock();
        this.isAttachmentEnabled = field.isAttachmentEnabled();
        this.isCommentEnabled = field.isCommentEnabled();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads must stay in writeExternal's order: id, four strings, then five booleans.
        id = in.readInt();
        String value = in.readUTF();
        this.value = value.equals(NULL_VALUE) ? null : value;
        value = in.readUTF();
        this.initialValue = value.equals(NULL_VALUE) ? null : value;
        value = in.readUTF();
        this.defaultValue = value.equals(NULL_VALUE) ? null : value;
        value = in.readUTF();
        this.label = value.equals(NULL_VALUE) ? null : value;
        hide = in.readBoolean();
        mandatory = in.readBoolean();
        locked = in.readBoolean();
        // Read as primitives and boxed, so restored switches are never null.
        isAttachmentEnabled = in.readBoolean();
        isCommentEnabled = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(id);
        out.writeUTF(value == null ? NULL_VALUE : value);
        out.writeUTF(initialValue == null ? NULL_VALUE : initialValue);
        out.writeUTF(defaultValue == null ? NULL_VALUE : defaultValue);
        out.writeUTF(label == null ? NULL_VALUE : label);
        out.writeBoolean(hide);
        out.writeBoolean(mandatory);
        out.writeBoolean(locked);
        out.writeBoolean(isAttachmentEnabled);
        out.writeBoolean(isCommentEnabled);
    }
}
