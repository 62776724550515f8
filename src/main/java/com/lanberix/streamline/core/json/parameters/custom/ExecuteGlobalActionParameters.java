/*
 * Request body for running a global action picked only by its type string.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

public class ExecuteGlobalActionParameters extends BaseRequestParameters {

	public static final String KEY_TYPE = "type";

	@Expose
	@SerializedName(KEY_TYPE)
	public String type;

	@Override
	public int hashCode() {
		// type must be non-null before hashing, or this call throws NullPointerException.
		return type.hashCode();
	}
}
