/*
 * Represents one zone entry of a user, read from JSON and stored by Java serialization as name, id
 * and region_id. A null name is written as an empty string and null numbers as -1, and those
 * values come back on read rather than null.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserZone implements Externalizable {

    @Expose
    public Integer id;
    @Expose
    public String name;
    @Expose
    public Integer region_id;

    /**
     * readExternal reads the three values back in exactly this order, so both methods must change
     * together.
     */
    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(name != null ? name : "");
        objectOutput.writeInt(id != null ? id : -1);
        objectOutput.writeInt(region_id != null ? region_id : -1);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws ClassNotFoundException, IOException {
        name = objectInput.readUTF();
        id = objectInput.readInt();
        region_id = objectInput.readInt();
    }
}
