/*
 * One JSON entry holding an int id and a long time value, used in the full scope's item list.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CSyncScopeItem {
	private static final String KEY_ID = "id";
	@Expose
	@SerializedName(KEY_ID)
	public  int id;

	private static final String KEY_TIME = "time";
	@Expose
	@SerializedName(KEY_TIME)
	public  long time;
}
