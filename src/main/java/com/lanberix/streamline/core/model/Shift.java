/*
 * Stores a shift's start and end as strings in JSON and in the "shift" table, where the start
 * string is the primary key, so two shifts with the same start text cannot exist as separate rows.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "shift")
public class Shift extends UserDependency {

    private static final String KEY_START = "start";
    private static final String KEY_END = "end";

    @DatabaseField(columnName = KEY_START, id = true)
    @Expose
    @SerializedName(KEY_START)
    public String start;

    @DatabaseField(columnName = KEY_END)
    @Expose
    @SerializedName(KEY_END)
    public String end;

}
