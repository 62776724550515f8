/*
 * Implements the DATA_TEMPLATE field type. Its string value is emitted unquoted, and it takes no
 * part in ordering.
 */
package com.lanberix.streamline.co_core.field;

public class CFDataTemplate extends CField {

    public CFDataTemplate() {

    }

    public CFDataTemplate(CField origin) {
        super(origin);
    }

    @Override
    public CFType getType() {
        return CFType.DATA_TEMPLATE;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        return new CFDataTemplate(this);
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
            // qotChar is ignored: the value is emitted as is with no quotes or escaping, and a
            // null value becomes the word null.
            return String.valueOf(vbst);
        }
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(CField o) {
        // Every pair compares equal, so sorting by this field leaves the order unchanged.
        return 0;
    }
}
