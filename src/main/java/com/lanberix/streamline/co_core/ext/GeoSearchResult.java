/*
 * Wraps a value string and its raw string from JSON as a quick-search item of the geosearch type.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItemType;

public class GeoSearchResult implements QuickSearchItem {
	public static final String KEY_VALUE = "value";
	@Expose
	@SerializedName(KEY_VALUE)
	public String value;

	public static final String KEY_RAW = "raw";
	@Expose
	@SerializedName(KEY_RAW)
	public String raw;

	@Override
	public QuickSearchItemType getType() {
		return QuickSearchItemType.GEOSEARCH;
	}

	@Override
	public int getID() {
		// Uses the value's hash as the id, so equal values give equal ids. A null value falls back
		// to the object's identity hash.
		return (value != null) ?value.hashCode() :hashCode();
	}
}
