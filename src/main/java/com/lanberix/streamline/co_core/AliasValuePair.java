package com.lanberix.streamline.co_core;

/**
 * One attribute of a record given by the field alias and its raw value: a server CoRecord
 * attribute, a backup fill parameter, or a value a script passes to create, update or massInsert.
 */
public class AliasValuePair {

    private final String alias;
    private final Object value;

    public AliasValuePair(String alias, Object value) {
        this.alias = alias;
        this.value = value;
    }

    public String getAlias() {
        return alias;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return alias + "=" + value;
    }
}
