/*
 * Describes one related item: an id, a custom-object id, a view id and name, an optional field id,
 * and a condition script. These fields come from JSON through Gson and round-trip through
 * Externalizable. The count, syncStatus and visible fields sit outside both formats, so after
 * readExternal they keep their constructor values.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CustomRelatedItem implements Externalizable {
	
	/**
	 * Sync state of the item, kept only in memory. It starts at LOADING for each new instance.
	 */
	public enum SyncStatus{
		LOADING,
		UPDATING,
		SYNCHRONIZED,
		OFFLINE,
		NO_ACCESS
	}
	
	public static final String KEY_ID = "id";
	public static final String KEY_CO_ID = "co_id";
	public static final String KEY_VIEW_ID = "view_id";
	public static final String KEY_VIEW_NAME = "view_name";
	public static final String KEY_NAME = "name";
	public static final String KEY_SCRIPT_CONDITION = "condition";
	public static final String KEY_FIELD_ID = "field_id";
	 
	
	@Expose @SerializedName(KEY_ID)
	public long id;
	
	@Expose @SerializedName(KEY_CO_ID)
	public int coID;
	
	@Expose @SerializedName(KEY_VIEW_ID)
	public int viewID;

	@Expose @SerializedName(KEY_FIELD_ID)
	public Integer fieldID;
	
	@Expose @SerializedName(KEY_VIEW_NAME)
	public String viewName = "";
	
	@Expose @SerializedName(KEY_NAME)
	public String name = "";
	
	/**
	 * This is the only field with a database column annotation.
	 */
	@Expose @SerializedName(KEY_SCRIPT_CONDITION)
	@DatabaseField(columnName = KEY_SCRIPT_CONDITION)
	public String conditionScript = "";
	
	/**
	 * Transient fields
	 */
	public int count = 0;
	
	public SyncStatus syncStatus = SyncStatus.LOADING;
	
	public boolean visible;

	/**
	 * The order mirrors writeExternal exactly. The boolean read here says whether an int field id
	 * follows, so a null fieldID survives the round trip.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		id = input.readLong();
		name = input.readUTF();
		coID = input.readInt();
		viewID = input.readInt();
		boolean hasFieldId = input.readBoolean();
		fieldID = hasFieldId ? input.readInt() : null;
		viewName = input.readUTF();
		conditionScript = input.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(id);
		output.writeUTF(name);
		output.writeInt(coID);
		output.writeInt(viewID);
		// The presence flag is written first so that readExternal knows whether to read the int.
		// For example, a null fieldID writes only false, while 42 writes true and then 42.
		output.writeBoolean(fieldID != null);
		if (fieldID != null) {
			output.writeInt(fieldID);
		}
		output.writeUTF(viewName);
		// writeUTF rejects null, so a null script is turned into "" before writing. This also
		// changes the field on the live object.
		if (conditionScript == null) {
			conditionScript = "";
		}
		output.writeUTF(conditionScript);
	}

}
