/*
 * Describes a sync scope as JSON: a co id, an attachments flag, a sync type and a list of integer
 * ids. The key names are private constants used only by the Gson annotations.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CSyncScope {
	private static final String KEY_CO_ID = "co_id";
	@Expose
	@SerializedName(KEY_CO_ID)
	public  int          coId;

	private static final String KEY_ATTACHMENTS = "attachments";
	@Expose
	@SerializedName(KEY_ATTACHMENTS)
	public  boolean      attachments;

	private static final String KEY_SYNC_TYPE = "sync_type";
	@Expose
	@SerializedName(KEY_SYNC_TYPE)
	public  CSyncScopeType syncType;

	private static final String KEY_IDS = "ids";
	@Expose
	@SerializedName(KEY_IDS)
	public  ArrayList<Integer> ids;
}
