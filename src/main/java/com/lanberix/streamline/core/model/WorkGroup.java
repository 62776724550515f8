/*
 * Represents a work group a user belongs to, identified by id and matched by name or alias in
 * User's membership checks. The defaults of -1 and empty strings keep those checks from meeting
 * null unless null is assigned directly. It is serialized as id, name and alias in that order,
 * with null strings written as empty.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class WorkGroup implements Externalizable, Serializable {
	@Expose
	@SerializedName(KEY_ID)
	public int id = -1;
	@Expose
	@SerializedName(KEY_NAME)
	public String name = "";
	@Expose
	@SerializedName(KEY_ALIAS)
	public String alias = "";

    public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_ALIAS = "alias";

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(id);
		output.writeUTF(name != null ? name : "");
		output.writeUTF(alias != null ? alias : "");
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		id = input.readInt();
		name = input.readUTF();
		alias = input.readUTF();
	}

	/**
	 * Builds JSON by hand. For example, id 3, name Ops and alias ops give
	 * {"id":3,"name":"Ops","alias":"ops"}.
	 */
	@Override
	public String toString() {
		return String.format("{\"id\":%d,\"name\":\"%s\",\"alias\":\"%s\"}", id, name, alias);
	}
}
