/*
 * Carries a resource type and a resource id as JSON fields under resource_type and resource_id.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentsListParameters extends BaseRequestParameters {

	public static final String KEY_RESOURCE_TYPE = "resource_type";
	public static final String KEY_RESOURCE_ID   = "resource_id";

	@Expose
	@SerializedName (KEY_RESOURCE_TYPE)
	public String resourceType;

	@Expose
	@SerializedName (KEY_RESOURCE_ID)
	public String resourceId;

	@Override
	public int hashCode () {
		// Every instance hashes to 0, so hash-based collections put them all in one bucket and
		// rely on equals to tell them apart.
		return 0;
	}
}
