/*
 * Adds a related flag, written under the related key, to the CIIDsParameters request fields.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InstanceShowParameters extends CIIDsParameters {

	public static final String KEY_RELATED = "related";

	@Expose
	@SerializedName(KEY_RELATED)
	public boolean related;
}
