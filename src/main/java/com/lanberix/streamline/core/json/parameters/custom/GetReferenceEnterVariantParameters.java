/*
 * Pages through the choices for a reference field. It adds limit, offset, search text and the
 * referenced object and view to the inherited ci_id and field_id.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomFillParameter;

import java.util.List;

public class GetReferenceEnterVariantParameters extends CustomFieldParameters {

	public static final String KEY_LIMIT = "limit";
	public static final String KEY_OFFSET = "offset";
	public static final String KEY_KEYWORD = "input";
	public static final String KEY_REFERENCE_CO_ID = "reference_co_id";
	public static final String KEY_REFERENCE_VIEW_ID = "reference_view_id";
	public static final String KEY_DYNAMIC = "dynamic";
	public static final String KEY_CO_ID = "co_id";

	@Expose
	@SerializedName(KEY_LIMIT)
	public int limit;

	@Expose
	@SerializedName(KEY_OFFSET)
	public int offset;

	/**
	 * keyWord is written under the input key, not under a key named after the field.
	 */
	@Expose
	@SerializedName(KEY_KEYWORD)
	public String keyWord;

	/**
	 * A primitive, so it is sent as 0 when never set, as is referenceViewID.
	 */
	@Expose
	@SerializedName(KEY_REFERENCE_CO_ID)
	public int referenceCoID;

	@Expose
	@SerializedName(KEY_REFERENCE_VIEW_ID)
	public int referenceViewID;

	@Expose
	@SerializedName(KEY_DYNAMIC)
	public List<CustomFillParameter> dynamic;
}
