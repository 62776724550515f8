/*
 * Extends CustomObject with the full API payload: the object's resources (fields, forms, views,
 * rules, permissions, actions, layouts, filters, appearances and more) and its records. The
 * converting constructor copies a CustomObject's metadata, shares its ListHash and puts clones of
 * its fields into resources.fields. CustomObject's own constructor from a CustomObjectFull reads
 * resources.fields back into the field list. The no-arg constructor leaves resources and records
 * null until Gson fills them.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;

import java.util.ArrayList;
import java.util.List;

public class CustomObjectFull extends CustomObject {

    public static final String KEY_RESOURCES = "resources";

    @SerializedName(KEY_RESOURCES)
    @Expose
    public CoResources resources;

    public static final String KEY_RECORDS = "records";

    @SerializedName(KEY_RECORDS)
    @Expose
    public List<CoRecord> records;

    public CustomObjectFull() {
    }

    public CustomObjectFull(CustomObject customObject) {
        // Runs CustomObject's defaults first, so the ListHash created there is then replaced by
        // the source's shared instance.
        super();

        id = customObject.id;
        server = customObject.server;
        plural = customObject.plural;
        singular = customObject.singular;
        name = customObject.name    ;
        alias = customObject.alias;
        image = customObject.image;
        jsVisibilityRule = customObject.jsVisibilityRule;
        accessScript = customObject.accessScript;
        order = customObject.order;
        system = customObject.system;
        hashes = customObject.hashes;

        isReliable = customObject.isReliable;
        lastFullSyncTime = customObject.lastFullSyncTime;

        resources = new CoResources();
        // makeFieldsList returns clones, so edits made through resources.fields never reach the
        // source object; the inherited field list of this instance stays empty.
        ArrayList<CField> fields = customObject.makeFieldsList();
        resources.fields = fields.toArray(new CField[0]);
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gson-filled container; any array or list whose key is missing from the JSON stays null.
     */
    public static class CoResources {

        public static final String KEY_FIELDS = "fields";
        @SerializedName(KEY_FIELDS)
        @Expose
        public CField[] fields;

        public static final String KEY_FORMS = "forms";
        @SerializedName(KEY_FORMS)
        @Expose
        public CustomForm[] forms;

        public static final String KEY_VIEWS = "views";
        @SerializedName(KEY_VIEWS)
        @Expose
        public CustomView[] views;

        public static final String KEY_INSTANCE_VIEWS = "instance_views";
        @SerializedName(KEY_INSTANCE_VIEWS)
        @Expose
        public List<CustomViewHeader> instanceViews;

        public static final String KEY_UI_RULES = "ui_rules";
        @SerializedName(KEY_UI_RULES)
        @Expose
        public CustomUIRule[] uiRules;

        public static final String KEY_PERMISSIONS = "permissions";
        @SerializedName(KEY_PERMISSIONS)
        @Expose
        public CustomPermission[] permissions;

        public static final String KEY_ACTIONS = "actions";
        @SerializedName(KEY_ACTIONS)
        @Expose
        public CustomAction[] actions;

        public static final String KEY_LAYOUTS = "layouts";
        @SerializedName(KEY_LAYOUTS)
        @Expose
        public CustomLayout[] layouts;

        public static final String KEY_FILTERS = "filters";
        @SerializedName(KEY_FILTERS)
        @Expose
        public CustomFilter[] filters;

        public static final String KEY_PRIVILEGE_LEVEL = "privilege_level";
        @SerializedName(KEY_PRIVILEGE_LEVEL)
        @Expose
        public PrivilegeLevel privilegeLevel;

        public static final String KEY_JOURNAL = "journal";
        @SerializedName(KEY_JOURNAL)
        @Expose
        public List<JournalMessage> journal;

        public static final String KEY_APPEARANCES = "appearances";
        @SerializedName(KEY_APPEARANCES)
        @Expose
        public Appearance[] appearances;

    }

    /**
     * One record, held as a list of alias–value pairs.
     */
    public static class CoRecord {
        public List<AliasValuePair> attributes;
    }
}
