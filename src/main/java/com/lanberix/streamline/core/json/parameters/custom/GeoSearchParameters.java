/*
 * Paged text search for geographic results: input is the search text, and limit and offset page
 * through the matches.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

public class GeoSearchParameters extends BaseRequestParameters {

	public static final String KEY_INPUT = "input";
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_OFFSET = "offset";

	@Expose
	@SerializedName(KEY_INPUT)
	public String input;

	@Expose
	@SerializedName(KEY_LIMIT)
	public int limit;

	@Expose
	@SerializedName(KEY_OFFSET)
	public int offset;

	@Override
	public int hashCode() {
		// Only input feeds the hash, so the same text with a different limit or offset hashes
		// alike. input must be non-null.
		return input.hashCode();
	}
}
