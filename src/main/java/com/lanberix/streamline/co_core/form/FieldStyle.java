/*
 * Holds background color, text color and alignment strings for a field, written and read as three
 * UTF strings in the same order.
 */
package com.lanberix.streamline.co_core.form;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FieldStyle implements Externalizable {
    public static final String KEY_BG_COLOR = "bgcolor";
    public static final String KEY_COLOR = "color";
    public static final String KEY_ALIGN = "align";

    public String bgColor;
    public String color;
    public String align;

    /**
     * The defaults keep every string non-null so writeUTF can write them; alignment starts as
     * "left".
     */
    public FieldStyle() {
        bgColor = "";
        color = "";
        align = "left";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(bgColor);
        out.writeUTF(color);
        out.writeUTF(align);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        bgColor = in.readUTF();
        color = in.readUTF();
        align = in.readUTF();
    }
}
