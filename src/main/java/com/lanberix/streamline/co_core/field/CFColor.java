/*
 * Implements the COLOR field type, whose value is a plain string. It is escaped for JavaScript
 * when quoted, and values are compared without regard to case.
 */
package com.lanberix.streamline.co_core.field;

import com.lanberix.streamline.utils.StringUtils;

public class CFColor extends CField {

    public CFColor() {
    }

    public CFColor(CField origin) {
        super(origin);

    }

    @Override
    public CFType getType() {
        return CFType.COLOR;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        CFColor newField = new CFColor(this);
        // Besides the copy constructor, the clone copies the photo, video, comment and system
        // flags through their setters.
        newField.setPhoto(isPhoto());
        newField.setVideo(isVideo());
        newField.setComment(isComment());
        newField.setSystem(isSystem());
        return newField;
    }

    @Override
    public Object getValueBySpecifyType() {
        return value;
    }

    @Override
    public String getValueAsPartOfString(String qotChar) {
        Object vbst = getValueBySpecifyType();
        if (vbst == null) {
            return "null";
        } else {
            // Unlike the autonumber field, escaping is left to StringUtils.escapeForJS whatever
            // qotChar is. A null value becomes the unquoted word null.
            return String.format("%s%s%s", qotChar, StringUtils.escapeForJS(vbst.toString()), qotChar);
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
            // The comparison ignores case, so "FF0000" and "ff0000" compare equal. Null values or
            // non-string values fall into the catch and also give 0.
            return valL.compareToIgnoreCase(valR);
        } catch (Exception e) {
            return 0;
        }
    }
}
