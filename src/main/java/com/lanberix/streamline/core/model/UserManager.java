/*
 * Represents one manager entry of a user, read from JSON and stored by Java serialization as name
 * then id. A null name is written as an empty string and a null id as -1, and readExternal returns
 * those values rather than null.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserManager implements Externalizable {
    @Expose
    public Integer id;
	@Expose
    public String name;

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(name != null ? name : "");
        objectOutput.writeInt(id != null ? id : -1);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws ClassNotFoundException, IOException {
        name = objectInput.readUTF();
        id = objectInput.readInt();
    }

}
