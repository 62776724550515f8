/*
 * Implements the FORMATTED_TEXT field type, whose value is a string. It is escaped for JavaScript
 * and quoted for string output, and the script form reuses that result.
 */
package com.lanberix.streamline.co_core.field;

import com.lanberix.streamline.utils.StringUtils;

public class CFFormattedText extends CField {

    public CFFormattedText() {
    }

    /**
     * The copy constructor accepts only another CFFormattedText, unlike the other field types,
     * which copy from any CField.
     */
    public CFFormattedText(CFFormattedText origin) {
        super(origin);
    }

    @Override
    public CFType getType() {
        return CFType.FORMATTED_TEXT;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {

        return new CFFormattedText(this);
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
            // Escaping is done by StringUtils.escapeForJS whatever qotChar is, and a null value
            // gives the unquoted word null.
            return String.format("%s%s%s", qotChar, StringUtils.escapeForJS(vbst.toString()), qotChar);
        }
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }
}
