/*
 * Carries a co id, a long time and a count as JSON, and identifies an update by its co id alone.
 * equals and hashCode ignore time and count, so in a set or map two updates for the same co id
 * count as one.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomInstancesUpdate {
	public static final String KEY_CO_ID  = "co_id";
	@Expose
	@SerializedName(KEY_CO_ID)
	public              int    coID;

	public static final String KEY_TIME = "time";
	@Expose
	@SerializedName(KEY_TIME)
	public              long   time;

	public static final String KEY_COUNT = "count";
	@Expose
	@SerializedName(KEY_COUNT)
	public              int    count;

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		// The cast is unchecked, so the argument must be this type.
		CustomInstancesUpdate customInstancesUpdate = (CustomInstancesUpdate) o;
		return coID == customInstancesUpdate.coID;
	}

	@Override
	public int hashCode() {
		return coID;
	}
}
