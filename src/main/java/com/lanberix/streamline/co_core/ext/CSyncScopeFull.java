/*
 * JSON scope that pairs a co id with a list of items, each holding an id and a time, instead of
 * bare integer ids.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CSyncScopeFull {
	private static final String KEY_CO_ID = "co_id";
	@Expose
	@SerializedName(KEY_CO_ID)
	public  int          coId;

	private static final String KEY_IDS = "ids";
	@Expose
	@SerializedName(KEY_IDS)
	public  ArrayList<CSyncScopeItem> ids;
}
