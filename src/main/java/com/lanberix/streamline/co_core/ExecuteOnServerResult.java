/*
 * Holds the single result string returned by a server-side execution, read from JSON.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExecuteOnServerResult {

	public static final String KEY_RESULT = "result";
	
	@Expose @SerializedName(KEY_RESULT)
	public String result;
}
