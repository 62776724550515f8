/*
 * Asks for a view's calendar between two dates, with an optional conditions string. Gson writes
 * startDate and endDate in whatever date format its instance is set up with.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CustomViewCalendarParameters extends COIDParameters {

	public static final String KEY_START_DATE = "start_date";
	public static final String KEY_END_DATE = "end_date";
	public static final String KEY_VIEW_ID = "view_id";
	public static final String KEY_CONDITIONS = "conditions";

	@Expose
	@SerializedName(KEY_START_DATE)
	public Date startDate;

	@Expose
	@SerializedName(KEY_END_DATE)
	public Date endDate;

	@Expose
	@SerializedName(KEY_VIEW_ID)
	public int viewId;

	@Expose
	@SerializedName(KEY_CONDITIONS)
	public String conditions;
}
