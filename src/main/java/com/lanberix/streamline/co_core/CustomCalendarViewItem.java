/*
 * One entry of a calendar view, stored in the ORMLite table "customcalendarviewitem" and read from
 * JSON. It carries start and end dates, text items, and mark and background-colour rule values.
 * viewId has no JSON mapping, so it must be set locally before the entry is saved. bgColor has no
 * annotations, so it is neither stored in the database nor read from JSON.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;

@DatabaseTable(tableName = "customcalendarviewitem")
public class CustomCalendarViewItem extends CustomObjectUserDependency {
    public static final String KEY_VIEW_ID = "view_id";
    public static final String KEY_RULE_ID = "rule_id";
    public static final String KEY_START = "start";
    public static final String KEY_END = "end";
    public static final String KEY_TEXT = "text";
    public static final String KEY_MARK_RULE = "mark_rule";
    public static final String KEY_BG_COLOR_RULE = "background_color_rule";

    /**
     * Unique together with any other uniqueCombo columns in the table.
     */
    @DatabaseField(columnName = KEY_VIEW_ID, uniqueCombo = true)
    public int viewId;

    @Expose
    @SerializedName(CustomCalendarViewItem.KEY_START)
    @DatabaseField(columnName = KEY_START)
    public Date startDate;
    @Expose
    @SerializedName(CustomCalendarViewItem.KEY_END)
    @DatabaseField(columnName = KEY_END)
    public Date endDate;

    @Expose
    @SerializedName(CustomCalendarViewItem.KEY_TEXT)
    @DatabaseField(columnName = KEY_TEXT, dataType = DataType.SERIALIZABLE)
    public ArrayList<TextItem> fillParameters;

    @Expose
    @SerializedName(CustomCalendarViewItem.KEY_MARK_RULE)
    @DatabaseField(columnName = KEY_MARK_RULE)
    public int markRule;

    @Expose
    @SerializedName(CustomCalendarViewItem.KEY_BG_COLOR_RULE)
    @DatabaseField(columnName = KEY_BG_COLOR_RULE)
    public int bgColorRule;

    public String bgColor;
}
