/*
 * Holds the Gson-mapped result of running an action. It carries the instance to redirect to and
 * the saved instance, the target, form and map hints, a message, a URL, extra info and a list of
 * ids to force sync. Both instance getters patch the object id into the instances they hold before
 * returning them: when an instance's co id is not positive and the result carries a coID, setIDs
 * is called with the instance's own server and ci id plus that coID. Reading through a getter
 * therefore changes the stored instances.
 */
package com.lanberix.streamline.co_core.action;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.presenter.comap.MapMode;
import com.lanberix.streamline.core.json.parameters.custom.CIIDsParameters;

import java.util.ArrayList;
import java.util.Map;

public class CustomActionExecutionResult {

    public static final String KEY_INSTANCE = "instance";
    public static final String KEY_SAVED_INSTANCE = "saved_instance";
    public static final String KEY_SAVED = "saved";
    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_TARGET = "target";

    public static final String KEY_TAB = "tab";
    public static final String KEY_FIELD = "field";
    public static final String KEY_OPTIONS = "options";

    public static final String KEY_CORE_TABLE_RECORD_ID = "core_table_record_id";
    public static final String KEY_CORE_TABLE = "core_table";

    public static final String KEY_FORM_MODE = "form_mode";

    public static final String KEY_DATA = "data";

    public static final String KEY_MESSAGE = "message";

    // geo data
    public static final String KEY_GEO_DATA = "sysdef_geodata";
    public static final String KEY_MAP_MODE = "map_mode";
    public static final String KEY_MAP_LAYERS = "sysdef_maplayers";
    public static final String KEY_MAP_RECORD = "map_record";

    public static final String KEY_URL = "url";

    public static final String KEY_ADDITIONAL_INFO = "additional_info";

    public static final String KEY_READ_ONLY = "read_only";
    public static final String KEY_CONDITIONS = "conditions";
    public static final String KEY_VIEW_ID = "view_id";

    @Expose @SerializedName(KEY_INSTANCE) private CustomInstance instance;
    @Expose @SerializedName(KEY_SAVED_INSTANCE) private CustomInstance savedInstance;
    @Expose @SerializedName(KEY_SAVED) public boolean saved;
    @Expose @SerializedName(KEY_TARGET) public CustomActionResultTarget target;
    @Expose @SerializedName(KEY_TAB) public String tab;
    @Expose @SerializedName(KEY_FIELD) public String field;
    @Expose @SerializedName(KEY_OPTIONS) public String options;
    @Expose @SerializedName(KEY_CO_ID) public Integer coID;
    /**
     * Gson builds the object with the no-arg constructor, so when "form_mode" is absent from the
     * JSON the value stays NORMAL.
     */
    @Expose @SerializedName(KEY_FORM_MODE) public FormMode formMode = FormMode.NORMAL;
    @Expose @SerializedName(KEY_DATA) public Map<String, Object> data = null;
    @Expose @SerializedName(KEY_CORE_TABLE_RECORD_ID) public Integer coreTableRecord;
    @Expose @SerializedName(KEY_CORE_TABLE) public String coreTable;

    @Expose @SerializedName(KEY_MESSAGE) public CustomActionResultMessage message;
    public String callbackScript;

    // geo data
    @Expose @SerializedName(KEY_GEO_DATA) public JsonObject geoData;
    @Expose @SerializedName(KEY_MAP_MODE) public MapMode mapMode;
    @Expose @SerializedName(KEY_MAP_LAYERS) public String mapLayers;
    @Expose @SerializedName(KEY_MAP_RECORD) public Integer mapRecord;

    @Expose @SerializedName(KEY_URL) public String url;

    @Expose @SerializedName(KEY_ADDITIONAL_INFO) public CustomActionAdditionalInfo[] addInfos;

    @Expose @SerializedName(KEY_READ_ONLY) public Boolean readOnly;

    @Expose @SerializedName(KEY_CONDITIONS) public String conditions;

    @Expose @SerializedName(KEY_VIEW_ID) public Integer viewID;

    /**
     * The key constant can be used before its declaration because it is a compile-time constant
     * that is inlined.
     */
    @Expose @SerializedName(KEY_MC_FORCE_SYNC) public ArrayList<CIIDsParameters> mcForceSync = null;

    public static final String KEY_MC_FORCE_SYNC = "mc_force_sync";

    public void setInstanceForRedirect(CustomInstance instance) {
        this.instance = instance;
    }

    public void setSavedInstance(CustomInstance savedInstance) {
        this.savedInstance = savedInstance;
    }

    public CustomInstance getInstanceForRedirect() {
        // The patching happens on every call, so the instance stored here may change the first
        // time it is read.
        updateCoId(instance);
        return instance;
    }

    // falls back to the redirect instance when no saved instance was returned
    public CustomInstance getSavedInstance() {
        // Both instances are patched because either one may be returned, depending on whether
        // savedInstance is null.
        updateCoId(savedInstance);
        updateCoId(instance);
        return savedInstance != null ? savedInstance : instance;
    }

    // fills in the object id from the result when the instance has none
    private void updateCoId(CustomInstance customInstance) {
        // Example: an instance with co id 0 and a result coID of 12 gets setIDs(server, ciID, 12).
        // An instance whose co id is already 5 is left alone, and nothing changes when coID is
        // null.
        if (customInstance != null && customInstance.getCoID() <= 0 && coID != null) {
            customInstance.setIDs(customInstance.getServer(), customInstance.getCiID(), coID);
        }
    }

}
