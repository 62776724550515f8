/*
 * Implements the AUTONUMBER field type, whose value is the raw string held by CField. For string
 * output the value is wrapped in the given quote with escaping. Script output reuses that result,
 * and values are compared as strings.
 */
package com.lanberix.streamline.co_core.field;

public class CFAutonumber extends CField {

    public CFAutonumber() {
    }

    public CFAutonumber(CField origin) {
        super(origin);
    }

    @Override
    public CFType getType() {
        return CFType.AUTONUMBER;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        return new CFAutonumber(this);
    }

    @Override
    public Object getValueBySpecifyType() {
        return value; //string
    }

    /**
     * A null value becomes the bare word null with no quotes. Any other value is wrapped in
     * qotChar, with backslashes and qotChar inside it escaped.
     */
    @Override
    public String getValueAsPartOfString(String qotChar) {
        Object vbst = getValueBySpecifyType();
        if (vbst == null) {
            return "null";
        } else {
            String s = vbst.toString();
            if (qotChar != null && !qotChar.isEmpty()) {
                // Backslashes are doubled before each qotChar is escaped, so the backslash added
                // in front of a quote is not doubled as well. With qotChar " the value a\b"c
                // becomes "a\\b\"c". An empty qotChar skips escaping and leaves the value bare.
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
        // The comparison is case-sensitive. A null value on either side, or a non-string value on
        // the other field, throws inside the try, and the pair is then treated as equal (0).
        try {
            String valR = (String)o.getValueBySpecifyType();
            String valL = (String)getValueBySpecifyType();
            return valL.compareTo(valR);
        } catch (Exception e) {
            return 0;
        }
    }
}
