/*
 * A text styling rule (id, color, alignment, bold, italic, row text) read from JSON by Gson and
 * kept in Appearance.textRules through its Externalizable methods. It uses fixed fields with no
 * presence flags.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppearanceTextRule implements Externalizable {

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("text_color")
    public String textColor;

    @Expose
    @SerializedName("text_align")
    public String textAlign;

    @Expose
    @SerializedName("bold")
    public boolean bold;

    @Expose
    @SerializedName("italic")
    public boolean italic;

    @Expose
    @SerializedName("row_text")
    public String rowText;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Order: id, textColor, textAlign, bold, italic, rowText. Null strings become "" because
        // writeUTF cannot take null.
        out.writeInt(id);
        out.writeUTF(textColor == null ? "" : textColor);
        out.writeUTF(textAlign == null ? "" : textAlign);
        out.writeBoolean(bold);
        out.writeBoolean(italic);
        out.writeUTF(rowText == null ? "" : rowText);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Mirrors the write order field by field. Reordering either side shifts every later value.
        id =  in.readInt();
        textColor = in.readUTF();
        textAlign = in.readUTF();
        bold = in.readBoolean();
        italic = in.readBoolean();
        rowText = in.readUTF();
    }
}
