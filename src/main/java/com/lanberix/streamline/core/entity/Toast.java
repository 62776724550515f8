/*
 * Stores a titled message with a severity level and a date value as an ORMLite row in the toast
 * table, extending UserDependency. The KEY constants hold column name strings; the first four name
 * this class's columns, so queries can use them instead of repeating the literals.
 */
package com.lanberix.streamline.core.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.UserDependency;

@DatabaseTable(tableName = "toast")
public class Toast extends UserDependency {
    public static final String KEY_DATE = "date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "msg";
    public static final String KEY_USER = "user";

    @DatabaseField(columnName = KEY_TYPE)
    protected Type type;
    @DatabaseField(columnName = KEY_TITLE)
    protected String title;
    @DatabaseField(columnName = KEY_MESSAGE)
    protected String message;
    @DatabaseField(columnName = KEY_DATE)
    protected long date;

    /**
     * ORMLite creates each object loaded from the table through this no-argument constructor, then
     * fills in its fields.
     */
    public Toast() {
    }

    public Toast(Type type, String title, String message, long date) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.date = date;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getDate() {
        return date;
    }

    public static enum Type {
        INFO, WARNING, ERROR
    }

}
