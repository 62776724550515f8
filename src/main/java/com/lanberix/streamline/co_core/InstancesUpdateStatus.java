/*
 * Carries, from JSON, an update time and instance count for one custom object. Its id arrives
 * under the JSON key "id" and is stored in coID.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InstancesUpdateStatus {

	public final static String KEY_TIME = "time";
	public final static String KEY_COUNT = "count";
	public final static String KEY_CO_ID = "id";

	@Expose 
	@SerializedName(KEY_TIME)
	public long time;

	@Expose 
	@SerializedName(KEY_COUNT)
	public int instancesCount;

	@Expose 
	@SerializedName(KEY_CO_ID)
	public int coID;

}
