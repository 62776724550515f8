/*
 * JSON envelope that lists journal messages under the journals key, sent together with a ci id and
 * a field id.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JournalMessageList {
	private static final String KEY_JOURNAL  = "journals";
	@Expose
	@SerializedName(KEY_JOURNAL)
	public  List<JournalMessage> journal;
	
	private static final String KEY_CI_ID = "ci_id";
	@Expose
	@SerializedName(KEY_CI_ID)
	public int ciID;
	
	private static final String KEY_FIELD_ID = "field_id";
	@Expose
	@SerializedName(KEY_FIELD_ID)
	public int fieldID;
}
