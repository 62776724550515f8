/*
 * Implements the FILE field type, whose value is a string. It is shown raw, quoted with backslash
 * escaping for string output, and compared case-sensitively. An auto-delete flag is serialized
 * after the base data and copied by clone.
 */
package com.lanberix.streamline.co_core.field;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CFFile extends CField {

    public static final String KEY_AUTO_DELETE_FILE = "auto_delete_file";

    /**
     * Unlike the other flags in this package, it carries no Gson annotations, so it travels only
     * through writeExternal, readExternal and clone.
     */
    protected boolean autoDeleteFile;

    public CFFile() {

    }

    public boolean isAutoDeleteFile() {
        return autoDeleteFile;
    }

    public void setAutoDeleteFile(boolean autoDeleteFile) {
        this.autoDeleteFile = autoDeleteFile;
    }

    public CFFile(CField origin) {
        super(origin);
    }

    @Override
    public CFType getType() {
        return CFType.FILE;
    }

    @Override
    public String getVisualValue() {
        // Shows the stored value unchanged, with null shown as an empty string.
        return value == null ? "" : value;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        CFFile result = new CFFile(this);
        result.setAutoDeleteFile(isAutoDeleteFile());
        return result;
    }

    @Override
    public Object getValueBySpecifyType() {
        return value; //string
    }

    @Override
    public String getValueAsPartOfString(String qotChar) {
        Object vbst = getValueBySpecifyType();
        if (vbst == null) {
            return "null";
        } else {
            String s = vbst.toString();
            // Backslashes are doubled first, so the escape added before each quote stays single:
            // with qotChar ' the value it's becomes 'it\'s'. An empty or null qotChar leaves the
            // text unescaped.
            if (qotChar != null && !qotChar.isEmpty()) {
                s = s.replace("\\", "\\\\").replace(qotChar, "\\" + qotChar);
            }
            return String.format("%s%s%s", qotChar, s, qotChar);
        }
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(CField o) {
        try {
            String valR = (String)o.getValueBySpecifyType();
            String valL = (String)getValueBySpecifyType();
            // Case-sensitive ordering. A null value on either side throws inside the try and gives
            // 0.
            return valL.compareTo(valR);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Written after the base fields, and read back in the same position by readExternal.
        out.writeBoolean(autoDeleteFile);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        autoDeleteFile = in.readBoolean();
    }
}
