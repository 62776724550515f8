/*
 * Holds the settings for one appearance (map, calendar or grid, going by its type) as an ORMLite
 * row in the "appearance" table, extending CustomObjectDependency. Simple flags and strings become
 * ordinary columns. Fields marked DataType.SERIALIZABLE hold nested objects or lists and are
 * stored as Java-serialized blobs, so each nested type writes and reads itself through its own
 * writeExternal/readExternal. Changing the field layout of any nested class therefore changes the
 * blob format of rows already stored. The KEY_ constants hold snake_case strings that sit beside
 * the fields of the same meaning.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapIcon;
import com.lanberix.streamline.co_core.CustomObjectDependency;
import com.lanberix.streamline.co_core.field.CFBase;

import java.util.ArrayList;

@DatabaseTable(tableName = "appearance")
public class Appearance extends CustomObjectDependency {

    public static final String KEY_TYPE = "type";
    public static final String KEY_RULES = "rules";
    public static final String KEY_RESOURCES = "resources";
    public static final String KEY_TEXT_RULES = "text_rules";
    public static final String KEY_START_AT_FIELD = "start_at_field";
    public static final String KEY_END_AT_FIELD = "end_at_field";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_SUMMARY_LOAD = "summary_load";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_SHOW_CAPACITY = "show_capacity";
    public static final String KEY_SHOW_SITES = "show_sites";
    public static final String KEY_SHOW_USERS = "show_users";
    public static final String KEY_AM_PM_GROUPING = "am_pm_grouping";
    public static final String KEY_BG_COLOR_RULES = "background_color_rules";
    public static final String KEY_DEFAULT_BACKGROUND_COLOR = "default_background_color";
    public static final String KEY_MARK_RULES = "mark_rules";
    public static final String KEY_DEFAULT_MARK_COLOR = "default_mark_color";
    public static final String KEY_PIN_ICON = "pin_icon";
    public static final String KEY_COLOR = "color";
    public static final String KEY_DATA = "data";
    public static final String KEY_ACCESS_FIELDS = "access_fields";
    public static final String KEY_SCRIPT = "script";
    public static final String KEY_SCRIPT_RESULT = "script_result";
    public static final String KEY_NAME = "name";
    public static final String KEY_RESOURCE = "resource";

    /**
     * ORMLite creates an empty instance through this no-arg constructor and then fills its fields
     * from the row, so the constructor must stay public and take no arguments.
     */
    public Appearance() {

    }

    /**
     * Defaults to UNKNOWN, so a newly built instance has a non-null type before any row or caller
     * sets one.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public AppearanceType type = AppearanceType.UNKNOWN;

    /**
     * No default, so rules stays null until it is loaded or assigned. Callers must handle null as
     * well as an empty list.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<AppearanceRule> rules;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public AppearanceResources resources;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<AppearanceTextRule> textRules;

    /**
     * Stored as a serialized blob, so the CFBase value held here must be serializable for the row
     * to be written.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public CFBase startAtField;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public CFBase endAtField;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public AppearanceDuration duration;

    @DatabaseField
    public boolean summaryLoad;

    @DatabaseField
    public String options;

    @DatabaseField
    public boolean showCapacity;

    /**
     * showSites and showUsers start as true, while the other booleans start as false. A value read
     * from a row replaces these defaults.
     */
    @DatabaseField
    public boolean showSites = true;

    @DatabaseField
    public boolean showUsers = true;

    @DatabaseField
    public boolean amPmGrouping;

    /**
     * Background and mark rules reuse AppearanceRule, the same class as rules, each paired with a
     * plain default color string below.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<AppearanceRule> backgroundColorRules;

    @DatabaseField()
    public String defaultBackgroundColor;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<AppearanceRule> markRules;

    @DatabaseField()
    public String defaultMarkColor;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public CustomObjectMapIcon pinIcon;

    @DatabaseField
    public String color;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<AppearanceData> data;

    /**
     * Kept as one raw string column. Nothing here parses or checks its contents.
     */
    @DatabaseField
    public String accessFields;

    @DatabaseField
    public String script;

    @DatabaseField
    public String name;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public AppearanceResource appearanceResource;
}
