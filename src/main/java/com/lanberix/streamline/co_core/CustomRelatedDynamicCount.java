/*
 * Carries a count for the related item with a given id, plus an optional attached view header. It
 * crosses process or storage boundaries through Externalizable, and id and count are also
 * Gson-exposed.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

public class CustomRelatedDynamicCount implements Externalizable {
	
	public static final String KEY_ID = "id";
	public static final String KEY_COUNT = "count";
	
	@Expose @SerializedName(KEY_ID)
	public long id;
	
	@Expose @SerializedName(KEY_COUNT)
	public int count = -1;

	public CustomViewHeader relatedViewHeader;
	
	public CustomRelatedDynamicCount(long id, int count) {
		this.id = id;
		this.count = count;
	}

	/**
	 * Externalizable needs a public no-argument constructor, which deserialization calls before
	 * readExternal.
	 */
	public CustomRelatedDynamicCount() {
		this(0, -1);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "id: '%d', count: '%d', viewHeader: %s", id, count, relatedViewHeader);
	}

	/**
	 * Fields are read in the order writeExternal writes them (long, int, object), and any change
	 * must be made to both methods.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		id = input.readLong();
		count = input.readInt();
		relatedViewHeader = (CustomViewHeader)input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(id);
		output.writeInt(count);
		output.writeObject(relatedViewHeader);
	}
	
}
