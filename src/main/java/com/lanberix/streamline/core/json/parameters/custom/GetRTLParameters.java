/*
 * Query for a paged, searchable list tied to an object, instance, field and form, with dynamic
 * fill values and a search-field string. Every field is boxed or a reference, so any of them can
 * be left null.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

import java.util.ArrayList;

public class GetRTLParameters extends BaseRequestParameters {

	/**
	 * These key constants are private, unlike the public keys in the other parameter classes of
	 * this package.
	 */
	private static final String KEY_INPUT         = "input";
	private static final String KEY_OFFSET        = "offset";
	private static final String KEY_LIMIT         = "limit";
	private static final String KEY_CO_ID         = "co_id";
	private static final String KEY_CI_ID         = "ci_id";
	private static final String KEY_FIELD_ID      = "field_id";
	private static final String KEY_FORM_ID       = "form_id";
	private static final String KEY_DYNAMIC       = "dynamic";
	private static final String KEY_SEARCH_FIELDS = "search_fields";

	@Expose
	@SerializedName(KEY_INPUT)
	public String input;

	@Expose
	@SerializedName(KEY_OFFSET)
	public Integer offset;

	@Expose
	@SerializedName(KEY_LIMIT)
	public Integer limit;

	/**
	 * The field names differ from their keys: object goes out as co_id, and instance, field and
	 * form as ci_id, field_id and form_id.
	 */
	@Expose
	@SerializedName(KEY_CO_ID)
	public Integer object;

	@Expose
	@SerializedName(KEY_CI_ID)
	public Integer instance;

	@Expose
	@SerializedName(KEY_FIELD_ID)
	public Integer field;

	@Expose
	@SerializedName(KEY_FORM_ID)
	public Integer form;

	/**
	 * Declared as ArrayList rather than List, so callers must assign that concrete type.
	 */
	@Expose
	@SerializedName(KEY_DYNAMIC)
	public ArrayList<CustomFillParameter> dynamic;

	@Expose
	@SerializedName(KEY_SEARCH_FIELDS)
	public String searchFields;

	@Override
	public int hashCode() {
		// A constant hash: every instance lands in the same bucket of a hash-based collection,
		// whatever its fields hold.
		return 0;
	}
}
