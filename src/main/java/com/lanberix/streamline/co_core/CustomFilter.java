/*
 * Stores a named filter condition both as a database row and as a Gson-mapped object, with its
 * other columns inherited from CustomObjectDependency. Both strings default to empty.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "customfilter")
public class CustomFilter extends CustomObjectDependency implements Cloneable {

    public static final String KEY_NAME = "name";
    public static final String KEY_CONDITION = "condition";

    @Expose
    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME)
    public String name = "";

    @Expose
    @SerializedName(KEY_CONDITION)
    @DatabaseField(columnName = KEY_CONDITION)
    public String condition = "";

    /**
     * Passing null stores a null condition, because this assignment overrides the empty-string
     * initializer.
     */
    public CustomFilter(String condition) {

        this.condition = condition;
    }

    public CustomFilter() {

        this("");
    }

    /**
     * Object.clone makes a shallow copy of every field, inherited ones included. The two
     * assignments repeat the same String references the copy already holds. If the checked
     * exception does occur, it is rethrown unchecked.
     */
    public CustomFilter clone() {

        try {
            final CustomFilter result = (CustomFilter) super.clone();
            result.name = name;
            result.condition = condition;
            return result;
        } catch (final CloneNotSupportedException ex) {

            //Should not occur
            throw new RuntimeException("Clone not supported", ex);
        }
    };
}
