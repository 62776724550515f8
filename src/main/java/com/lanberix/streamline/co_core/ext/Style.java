/*
 * Holds text styling: font size, alignment, bold, italic, color string and wrap. A new style has
 * NORMAL size, no alignment, color "#000000" and all flags false. Gson accepts the alignment under
 * either "align" or "alignment". The copy constructor copies all six fields, and externalization
 * writes and reads them in one fixed order.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Style implements Externalizable {

    public static final String KEY_FONT_SIZE = "font_size";
    public static final String KEY_ALIGN = "align";
    public static final String KEY_BOLD = "bold";
    public static final String KEY_ITALIC = "italic";
    public static final String KEY_COLOR = "color";
    public static final String KEY_WRAP = "wrap";

    @SerializedName(KEY_FONT_SIZE)
    @Expose
    public FontSize size = FontSize.NORMAL;

    @SerializedName(value = KEY_ALIGN, alternate = "alignment")
    @Expose
    public Align align = null;

    @SerializedName(KEY_BOLD)
    @Expose
    public boolean bold = false;

    @SerializedName(KEY_COLOR)
    @Expose
    public String color = "#000000";

    @SerializedName(KEY_ITALIC)
    @Expose
    public boolean italic = false;

    @SerializedName(KEY_WRAP)
    @Expose
    public boolean wrap = false;

    public Style() {
    }

    public Style(Style style) {
        this.align = style.align;
        this.bold = style.bold;
        this.color = style.color;
        this.italic = style.italic;
        this.size = style.size;
        this.wrap = style.wrap;
    }

    /**
     * Reads in writeExternal's order: size, align, bold, italic, color, wrap. An empty alignment
     * string is read back as a null align.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.size = FontSize.valueOf(in.readUTF());
        String tempString = in.readUTF();
        this.align = tempString.isEmpty() ? null : Align.valueOf(tempString);
        this.bold = in.readBoolean();
        this.italic = in.readBoolean();
        this.color = in.readUTF();
        this.wrap = in.readBoolean();
    }

    /**
     * writeUTF needs a string, so a null align is written as an empty string. Italic is written
     * before color, which differs from the field declaration order, and readExternal must keep the
     * same sequence.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(size.name());
        out.writeUTF(align != null ? align.name() : "");
        out.writeBoolean(bold);
        out.writeBoolean(italic);
        out.writeUTF(color);
        out.writeBoolean(wrap);
    }
}
