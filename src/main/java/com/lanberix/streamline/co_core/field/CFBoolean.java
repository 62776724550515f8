/*
 * Implements the BOOLEAN field type. The string value is parsed into a Boolean, shown to users as
 * Yes or No, and written unquoted into script text. It also carries a display style, which is
 * serialized by name after the base data.
 */
package com.lanberix.streamline.co_core.field;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@SuppressWarnings("WeakerAccess")
public class CFBoolean extends CField {

    public static final String KEY_SHOW_AS = "show_as";

    /**
     * Chooses how the field is shown. Gson maps it to "show_as", and it is also written by its
     * enum name.
     */
    @Expose
    @SerializedName(KEY_SHOW_AS)
    protected CFBooleanType displayType;

    public CFBoolean() {

    }

    public CFBoolean(CField origin) {
        super(origin);
    }

    public void setDisplayType(CFBooleanType displayType) {
        this.displayType = displayType;
    }

    public CFBooleanType getDisplayType() {
        return displayType;
    }

    @Override
    public CFType getType() {
        return CFType.BOOLEAN;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Writes the enum constant name, so renaming a CFBooleanType constant makes earlier stored
        // data unreadable by valueOf in readExternal.
        out.writeUTF(displayType.name());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        displayType = CFBooleanType.valueOf(in.readUTF());
    }

    @Override
    public String getVisualValue() {
        // Only a case-insensitive "true" gives Yes, so "TRUE" shows Yes, while "1" or "yes" show
        // No.
        if (value == null || value.isEmpty()) return "";
            else if (value.equalsIgnoreCase("true")) return "Yes";
            else return "No";
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        CFBoolean result = new CFBoolean(this);
        result.setDisplayType(displayType);
        return result;
    }

    @Override
    public Object getValueBySpecifyType() {
        if (isEmpty()) return null;
        // Boolean.parseBoolean returns false for anything except "true" in any case.
        return Boolean.parseBoolean(value);
    }

    @Override
    public String getValueAsPartOfString(String qotChar) {
        Object vbst = getValueBySpecifyType();
        if (vbst == null) {
            // An empty field is emitted as the literal false, without quotes and regardless of
            // qotChar.
            return "false";
        } else {
            return String.valueOf(vbst);
        }
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(CField o) {
        try {
            Boolean valR = (Boolean)o.getValueBySpecifyType();
            Boolean valL = (Boolean)getValueBySpecifyType();
            // Boolean ordering puts false before true. An empty field (null) on either side ends
            // in the catch and compares as equal.
            return valL.compareTo(valR);
        } catch (Exception e) {
            return 0;
        }
    }

}
