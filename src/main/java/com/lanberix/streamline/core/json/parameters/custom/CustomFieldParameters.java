/*
 * Holds one custom field of one instance (ci_id and field_id) on top of the COIDParameters fields.
 * Other parameter classes extend it.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomFieldParameters extends COIDParameters {

	public static final String KEY_CI_ID = "ci_id";
	public static final String KEY_FIELD_ID = "field_id";

	@Expose
	@SerializedName(KEY_CI_ID) 	public int ciID;

	@Expose
	@SerializedName(KEY_FIELD_ID) 	public int fieldID;

}
