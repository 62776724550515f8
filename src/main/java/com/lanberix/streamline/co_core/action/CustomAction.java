/*
 * An action definition that is stored in the ORMLite table "customaction" and mapped from JSON.
 * Its alias is compared with fixed system aliases to classify it as create, update, delete or
 * back, and its options decide exec-only mode and the related field. The function, portal and
 * response scripts all pass through prepareScript. prepareScript appends ".run();" to each line
 * that calls .find(, .findOne( or .orFind(, but leaves alone any line that also uses .raw(),
 * .iterMap( or .iterEach(. The Externalizable form adds only name after the superclass data.
 */
package com.lanberix.streamline.co_core.action;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co_core.CustomObjectDependency;
import com.lanberix.streamline.co_core.field.CField;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

@DatabaseTable(tableName = "customaction")
public class CustomAction extends CustomObjectDependency {

    /**
     * isCreate, isUpdate, isDelete and isBack compare these constants with alias using equals, so
     * a null alias matches none of them.
     */
    public static final String ALIAS_SYS_NEW = "sysdef_new";
    public static final String ALIAS_SYS_CREATE = "sysdef_create";
    public static final String ALIAS_SYS_UPDATE = "sysdef_update";
    public static final String ALIAS_SYS_DELETE = "sysdef_delete";
    public static final String ALIAS_SYS_BACK = "sysdef_back";
    public static final String ALIAS_SYS_EDIT = "sysdef_edit";
    public static final String ALIAS_SYS_DATE_PICK = "sysdef_date_pick";
    public static final String ALIAS_SYS_ATTACHMENTS = "sysdef_attachments";

    public static final String ALIAS_RTL_NEW       = "rtl_new";
    public static final String ALIAS_RTL_EDIT      = "rtl_edit";
    public static final String ALIAS_RTL_DONE      = "rtl_done";

    public static final int ID_SYS_NEW = -9876;

    // columns
    public static final String KEY_SCRIPT = "script";
    public static final String KEY_CONDITION = "condition";
    public static final String KEY_NAME = "name";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_ICON = "icon";
    public static final String KEY_VIEW_TYPE = "view_type";
    public static final String KEY_VIEW_MODE = "view_mode";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_HOT_BUTTON_OPTIONS = "hot_button_options";
    public static final String KEY_CLIENT_ONLY = "client_only";
    public static final String KEY_CLIENT_HOT_BUTTON = "client_hot_button";
    public static final String KEY_TYPE = "type";
    public static final String KEY_MOBILE_CLIENT_SCRIPT = "mobile_client_script";
    public static final String KEY_RESPONSE_SCRIPT = "response_script";
    public static final String KEY_PORTAL_SCRIPT = "portal_script";
    public static final String KEY_FIELD_IDS = "field_ids";
    public static final String KEY_ORDER = "order";

    @SerializedName(KEY_SCRIPT) @Expose @DatabaseField(columnName = KEY_SCRIPT) public String script;
    @SerializedName(KEY_CONDITION) @Expose @DatabaseField(columnName = KEY_CONDITION) public String condition;
    @SerializedName(KEY_NAME) @Expose @DatabaseField(columnName = KEY_NAME) public String name;
    @SerializedName(KEY_ALIAS) @Expose @DatabaseField(columnName = KEY_ALIAS) public String alias;
    @SerializedName(KEY_ICON) @Expose @DatabaseField(columnName = KEY_ICON) public CustomActionIcon icon;
    @SerializedName(KEY_VIEW_TYPE) @Expose @DatabaseField(columnName = KEY_VIEW_TYPE, dataType = DataType.SERIALIZABLE) public CustomActionViewType viewType;
    @SerializedName(KEY_VIEW_MODE) @Expose @DatabaseField(columnName = KEY_VIEW_MODE, dataType = DataType.SERIALIZABLE) public CustomActionViewMode viewMode;
    @SerializedName(KEY_OPTIONS) @Expose @DatabaseField(columnName = KEY_OPTIONS, dataType = DataType.SERIALIZABLE) public CustomActionOptions options;

    @SerializedName(KEY_HOT_BUTTON_OPTIONS) @Expose @DatabaseField(columnName = KEY_HOT_BUTTON_OPTIONS, dataType = DataType.SERIALIZABLE) public CustomActionHotButtonOptions hotButtonOptions;
    @SerializedName(KEY_CLIENT_ONLY) @Expose @DatabaseField(columnName = KEY_CLIENT_ONLY) public boolean clientOnly;
    @SerializedName(KEY_CLIENT_HOT_BUTTON) @Expose @DatabaseField(columnName = KEY_CLIENT_HOT_BUTTON) public boolean isHotButton;
    /**
     * The type is stored by its enum name as a string, so renaming an enum constant breaks rows
     * already stored.
     */
    @SerializedName(KEY_TYPE) @Expose @DatabaseField(columnName = KEY_TYPE, dataType = DataType.ENUM_STRING) public CustomActionType type;
    @SerializedName(KEY_MOBILE_CLIENT_SCRIPT) @Expose @DatabaseField(columnName = KEY_MOBILE_CLIENT_SCRIPT) public String mobileClientScript;
    @SerializedName(KEY_RESPONSE_SCRIPT) @Expose @DatabaseField(columnName = KEY_RESPONSE_SCRIPT) public String responseScript;
    @SerializedName(KEY_PORTAL_SCRIPT) @Expose @DatabaseField(columnName = KEY_PORTAL_SCRIPT) public String portalScript;
    @SerializedName(KEY_FIELD_IDS) @Expose @DatabaseField(columnName = KEY_FIELD_IDS, dataType = DataType.SERIALIZABLE) public ArrayList<Integer> fieldIds;
    @SerializedName(KEY_ORDER) @Expose @DatabaseField(columnName = KEY_ORDER) public int order;

    /**
     * These three fields have no Gson or ORM annotations, and the serialization methods do not
     * write them, so they exist only in memory.
     */
    public boolean visibleInMenu;
    public boolean addedToMenu;

    private CField relatedField;

    // constructor for ORM usage
    public CustomAction() {
        // Defaults used when the ORM builds an action: id 0, empty alias and name, TAG icon, and
        // the condition script "false".
        this(0,
                "",
                "",
                CustomActionIcon.TAG,
                "false");
    }

    public CustomAction(int id, String alias, String name, CustomActionIcon icon, String condition) {
        super();
        setId(id);
        this.alias = alias;
        this.name = name;
        this.icon = icon;
        this.condition = condition;
    }

    /**
     * Only create, update and delete count as submit; back and every custom alias do not.
     */
    public boolean isSubmit() {
        return isCreate() || isUpdate() || isDelete();
    }

    public boolean isCreate() {
        return ALIAS_SYS_CREATE.equals(alias);
    }

    public boolean isUpdate() {
        return ALIAS_SYS_UPDATE.equals(alias);
    }

    public boolean isDelete() {
        return ALIAS_SYS_DELETE.equals(alias);
    }

    public boolean isBack() {
        return ALIAS_SYS_BACK.equals(alias);
    }

    public boolean isExecOnly() {
        // The result is false whenever options or its mc part is null, so only an explicit ONLY
        // makes an action exec-only.
        return options != null
                && options.getMc() != null
                && options.getMc().getExec() == MCExec.ONLY;
    }

    public String getFieldRelated() {
        // Returns "" rather than null, so callers can test isEmpty without a null check.
        return options != null && options.getFieldRelated() != null
                ? options.getFieldRelated()
                : "";
    }

    public String preparedFuncScript() {
        // Unlike the portal and response scripts, an empty or blank function script returns ""
        // here instead of the default "true".
        String preparedFuncScript = script == null ? "" : script.trim();
        if (preparedFuncScript.isEmpty()) {
            return preparedFuncScript;
        }

        preparedFuncScript = prepareScript(preparedFuncScript, "true");

        // The script is split only on "\n"; a script written on one line always goes through the
        // single-statement branch.
        String[] scriptArray = preparedFuncScript.split("\n");

        if (scriptArray.length > 1) {
            return preparedFuncScript;
        } else {
            // a single-line script becomes one return statement
            preparedFuncScript = preparedFuncScript.replace("return ", "");
            return "return " + preparedFuncScript;
        }
    }

    public String preparedPortalScript() {
        // Unlike preparedFuncScript, this applies the default "true" when portalScript is null or
        // empty.
        return prepareScript(portalScript, "true");
    }

    private String prepareScript(String nonPreparedScript, String defaultScript) {
        // script sometimes can be empty, so we need to handle this case
        String preparedScript = nonPreparedScript == null || nonPreparedScript.isEmpty() ? defaultScript : nonPreparedScript.trim();

        // Scripts with no find, findOne or orFind call skip the per-line pass and come back only
        // trimmed.
        if (!preparedScript.contains(".find(") && !preparedScript.contains(".findOne(") && !preparedScript.contains(".orFind(")) {
            return preparedScript;
        }

        String[] scriptArray = preparedScript.split("\n");

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < scriptArray.length; i++) {
            // don't run
            if (scriptArray[i].contains(".raw()") ||
                    scriptArray[i].contains(".iterMap(") ||
                    scriptArray[i].contains(".iterEach(")
            ) {
                stringBuilder.append(scriptArray[i]).append("\n");
                continue;
            }

            // The text from the last ";" to the end of the line is dropped before ".run();" is
            // added. Example: "var r = t.findOne(q);" becomes "var r = t.findOne(q).run();", and
            // "t.find(q)" becomes "t.find(q).run();".
            if (scriptArray[i].contains(".find(") || scriptArray[i].contains(".findOne(") || scriptArray[i].contains(".orFind(")) {
                // drop the last ";" before appending .run()
                int semicolonIndex = scriptArray[i].lastIndexOf(";");
                if (semicolonIndex >= 0) {
                    scriptArray[i] = scriptArray[i].substring(0, semicolonIndex);
                }
                scriptArray[i] += ".run();";
            }

            stringBuilder.append(scriptArray[i]).append("\n");
        }

        // Every line got a trailing "\n", including the last, so the final one is removed to keep
        // the output from gaining an extra empty line.
        return removeLastNewline(stringBuilder.toString());
    }

    private String removeLastNewline(String text) {
        if (text.endsWith("\n")) {
            return text.substring(0, text.length() - 1);
        }

        return text;
    }

    public String preparedResponseScript() {
        // Like the portal script, an empty response script becomes "true" before it is processed.
        return prepareScript(responseScript, "true");
    }

    // ====================== SERIALIZATION =============================
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order must match writeExternal: the superclass data first, then name.
        super.readExternal(in);
        name = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // A null name is written as "", so it comes back as "" after reading.
        out.writeUTF(name != null ? name : "");
    }

    public CField getRelatedField() {
        return relatedField;
    }

    public void setRelatedField(CField relatedField) {
        this.relatedField = relatedField;
    }
}
