/*
 * Fallback field for the UNKNOWN kind. It keeps the raw string value and renders it as a quoted,
 * JS-escaped literal, the same way text fields do. clone relies only on the copy constructor, and
 * compareTo treats every pair as equal.
 */
package com.lanberix.streamline.co_core.field;

import com.lanberix.streamline.utils.StringUtils;

public class CFUnknown extends CField {

    public CFUnknown() {
        super();
    }

    public CFUnknown(final CField toClone) {
        super(toClone);
    }

    @Override
    public CFType getType() {
        return CFType.UNKNOWN;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        return new CFUnknown(this);
    }

    @Override
    public Object getValueBySpecifyType() {
        return value;
    }

    @Override
    public String getValueAsPartOfString(final String quoteCharacter) {
        final Object specifiedValue = getValueBySpecifyType();
        // A null value yields the unquoted word null. Otherwise the text is escaped for JS and
        // wrapped in quoteCharacter.
        if (specifiedValue == null) {
            return "null";
        }
        return String.format("%s%s%s", quoteCharacter, StringUtils.escapeForJS(specifiedValue.toString()), quoteCharacter);
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(final CField cField) {
        // Every comparison reports equality, so a stable sort keeps unknown fields in their
        // existing order.
        return 0;
    }
}
