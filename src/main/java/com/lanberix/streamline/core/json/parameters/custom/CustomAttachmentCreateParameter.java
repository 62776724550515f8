/*
 * Request body for creating an attachment on an instance, built on the COIDParameters fields. Gson
 * writes each field under the key held in the matching constant.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomFillParameter;

import java.util.List;

public class CustomAttachmentCreateParameter extends COIDParameters {

	public static final String KEY_CI_ID = "ci_id";
	public static final String KEY_PARENT_DYNAMIC = "parent_dynamic";
	public static final String KEY_DYNAMIC = "dynamic";
	public static final String KEY_FIELD_ID = "field_id";
	public static final String KEY_FILE_FIELD = "file_field";

	@Expose
	@SerializedName(KEY_CI_ID) 	public int ciID;

	@Expose
	@SerializedName(KEY_PARENT_DYNAMIC) 	public List<CustomFillParameter> parentInstanceParameters;
	@Expose
	@SerializedName(KEY_DYNAMIC) 	public List<CustomFillParameter> parameters;

	@Expose
	@SerializedName(KEY_FIELD_ID) 	public Integer fieldID;

	@Expose
	@SerializedName(KEY_FILE_FIELD)
	public boolean fileField;

}
