/*
 * Extends the shared hash response with a co_id integer that Gson reads and writes as JSON.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.HashResponse;

public class COIDHashResponse extends HashResponse {
	public static final String CO_ID = "co_id";
	@Expose
	@SerializedName(CO_ID)
	public int coID;
}
