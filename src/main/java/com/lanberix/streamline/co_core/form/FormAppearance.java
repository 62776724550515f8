/*
 * Wraps an optional field style, writing a presence flag and then the style only when one is set.
 */
package com.lanberix.streamline.co_core.form;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FormAppearance implements Externalizable {
    public static final String KEY_SPECIFIED = "specified";

    public FieldStyle specifiedFieldStyle;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        boolean hasStyle = specifiedFieldStyle != null;
        out.writeBoolean(hasStyle);
        if (hasStyle) {
            out.writeObject(specifiedFieldStyle);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reading the flag first keeps the stream aligned; when it is false, specifiedFieldStyle
        // stays null.
        boolean hasStyle = in.readBoolean();
        if (hasStyle) {
            specifiedFieldStyle = (FieldStyle) in.readObject();
        }
    }
}
