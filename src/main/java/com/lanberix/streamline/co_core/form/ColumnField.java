/*
 * Holds one field entry of a form column, read from JSON through Gson's exposed keys and also
 * stored in binary form through Externalizable. spacesCount has no JSON key, so it travels only
 * through the binary stream.
 */
package com.lanberix.streamline.co_core.form;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ColumnField implements Externalizable {
    //Json keys
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_DISPLAY = "display";
    public static final String KEY_PLACEHOLDER = "placeholder";
    public static final String KEY_ROWS = "rows";

    @SerializedName(KEY_ALIAS)
    @Expose
    public String alias;

    @SerializedName(KEY_DISPLAY)
    @Expose
    public String display;

    @SerializedName(KEY_PLACEHOLDER)
    @Expose
    public String placeholder;

    @SerializedName(KEY_ROWS)
    @Expose
    public int rows;

    public int spacesCount;

    /**
     * Externalizable needs this no-arg constructor before readExternal runs, and it starts the
     * three strings as empty rather than null.
     */
    public ColumnField() {
        this("", "", "");
    }

    public ColumnField(String alias, String display, String placeholder) {
        this.alias = alias;
        this.display = display;
        this.placeholder = placeholder;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        alias = input.readUTF();
        display = input.readUTF();
        placeholder = input.readUTF();
        // Reads must follow the exact order writeExternal uses: three strings, then spacesCount,
        // then rows.
        spacesCount = input.readInt();
        rows = input.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // writeUTF cannot take null, so alias, display and placeholder must be non-null when
        // writing.
        output.writeUTF(alias);
        output.writeUTF(display);
        output.writeUTF(placeholder);
        output.writeInt(spacesCount);
        output.writeInt(rows);
    }

    public boolean isCaption() {
        // True only when alias is exactly "_blank"; a null or empty alias gives false without
        // reaching equals.
        return !TextUtils.isEmpty(alias) && alias.equals("_blank");
    }
}
