/*
 * Represents a primary-key field whose text value is read as an Integer for typed access, script
 * output and ordering.
 */
package com.lanberix.streamline.co_core.field;

/**
 * Stores information about field that can contains only int.
 *
 * @see CField
 */
public class CFPrimaryKey extends CField {

    /**
     * Default constructor
     */
    public CFPrimaryKey() {
        super();
    }

    /**
     * Copy constructor
     *
     * @param cField
     *         - parent object
     */
    public CFPrimaryKey(CField cField) {
        super(cField);
    }

    @Override
    public CFType getType() {
        return CFType.PRIMARY_KEY;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        return new CFPrimaryKey(this);
    }

    @Override
    public Object getValueBySpecifyType() {
        if (!isEmpty()) {
            try {
                // Any parse failure, such as 3000000000, which is beyond the int range, is
                // swallowed and treated as no value.
                return Integer.valueOf(this.value);
            } catch (Exception ignore) {
            }
        }

        return null;
    }

    @Override
    public String getValueAsPartOfString(String quoteCharacter) {
        Object specifiedValue = getValueBySpecifyType();
        return specifiedValue == null
               ? "null"
               : String.valueOf(specifiedValue);
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(CField cField) {
        // Both values are cast to Integer. Any failure, including an empty side or a field whose
        // typed value is not an Integer, makes the two compare as equal.
        try {
            Integer valR = (Integer) cField.getValueBySpecifyType();
            Integer valL = (Integer) getValueBySpecifyType();
            return valL.compareTo(valR);
        } catch (Exception e) {
            return 0;
        }
    }
}
