/*
 * Implements the DATA_VISUAL field type. Its string value is emitted unquoted, and every pair of
 * values compares as equal.
 */
package com.lanberix.streamline.co_core.field;

public class CFDataVisual extends CField {

    public CFDataVisual() {
    }

    public CFDataVisual(CField origin) {
        super(origin);
    }

    @Override
    public CFType getType() {
        return CFType.DATA_VISUAL;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {

        return new CFDataVisual(this);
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
            // The value is not quoted or escaped, whatever qotChar is. A null value gives the bare
            // word null.
            return String.valueOf(vbst);
        }
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(CField o) {

        // Always 0, so a sort keyed on this field keeps the existing order.
        return 0;
    }
}
