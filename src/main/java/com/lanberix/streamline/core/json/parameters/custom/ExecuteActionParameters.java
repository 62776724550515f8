/*
 * Request body for running one action of an object. It can optionally name an instance, form,
 * view, parent object, parent instance and parent field. Dynamic fill values, a type string and a
 * UI parameter string can also be sent.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

import java.util.List;

public class ExecuteActionParameters extends BaseRequestParameters {

	public static final String KEY_CO_ID = "co_id";
	public static final String KEY_CI_ID = "ci_id";
	public static final String KEY_ACTION_ID = "action_id";
	public static final String KEY_FORM_ID = "form_id";
	public static final String KEY_VIEW_ID = "view_id";
	public static final String KEY_PARENT_CO_ID = "parent_co_id";
	public static final String KEY_PARENT_CI_ID = "parent_ci_id";
	public static final String KEY_DYNAMIC = "dynamic";
	public static final String KEY_EXEC_BY = "exec_by";
	public static final String KEY_TYPE = "type";
	public static final String KEY_UI_PARAMS = "ui_params";
	public static final String KEY_PARENT_FIELD_ID = "parent_field_id";

	/**
	 * Declared here rather than inherited, because this class extends BaseRequestParameters and
	 * not COIDParameters.
	 */
	@Expose
	@SerializedName(KEY_CO_ID)
	public int coID;

	@Expose
	@SerializedName(KEY_ACTION_ID)
	public int actionID;

	/**
	 * This and the other boxed ids can stay null when the action has no such context. actionID and
	 * coID are primitives and always hold a number.
	 */
	@Expose
	@SerializedName(KEY_CI_ID)
	public Integer ciID;

    @Expose
    @SerializedName(KEY_FORM_ID)
    public Integer formID;

	@Expose
	@SerializedName(KEY_VIEW_ID)
	public Integer viewID;

	/**
	 * Serialized under dynamic, the same key the other fill-parameter lists in this package use.
	 */
	@Expose
	@SerializedName(KEY_DYNAMIC)
	public List<CustomFillParameter> fillParameters;

	@Expose
	@SerializedName(KEY_PARENT_CO_ID)
	public Integer parentCOID;

	@Expose
	@SerializedName(KEY_PARENT_CI_ID)
	public Integer parentCIID;

	@Expose
	@SerializedName(KEY_EXEC_BY)
	public ExecBy execBy;

	@Expose
	@SerializedName(KEY_TYPE)
	public String type;

	@Expose
	@SerializedName(KEY_UI_PARAMS)
	public String uiParams;

	@Expose
	@SerializedName(KEY_PARENT_FIELD_ID)
	public Integer parentFieldId;

	@Override
	public int hashCode() {
		// Uses only coID, so every request for the same object hashes alike, whatever action,
		// instance or fill values it carries.
		return coID;
	}
}
