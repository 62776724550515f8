/*
 * Links a custom object, given by server and coID, to a dependency id, and is stored by ORMLite
 * under a long key tableID derived from those values. Each setter of server, id or coID recomputes
 * tableID, while setTableID overwrites it directly. The four values are also written and read in a
 * fixed order through Externalizable.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CustomObjectDependency implements Externalizable {

    public static final String KEY_ID = "id";
    public static final String KEY_SERVER = "server";
    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_TABLE_ID = "table_id";

    @DatabaseField(columnName = KEY_TABLE_ID, id = true)
    private long tableID;

    @SerializedName(KEY_SERVER)
    @DatabaseField(columnName = KEY_SERVER, uniqueCombo = true)
    private String server;

    @SerializedName(KEY_ID)
    @DatabaseField(columnName = KEY_ID, uniqueCombo = true, index = true)
    @Expose
    private int id;

    @SerializedName(KEY_CO_ID)
    @DatabaseField(columnName = KEY_CO_ID, uniqueCombo = true, index = true)
    private int coID;

    /**
     * Sets server and coID together with a single key rebuild and leaves id unchanged.
     */
    public void setBaseData(String server, int coID) {
        this.server = server;
        this.coID = coID;

        buildUniqueId();
    }

    public long getTableID() {
        return tableID;
    }

    public void setTableID(long tableID) {
        this.tableID = tableID;
    }

    protected void buildUniqueId() {
        // Example: id 5 and coID 7 hash the string "5_7" into the high 32 bits, and server plus
        // "_7" into the low 32 bits; a null server hashes as "null_7".
        int idx = (id + "_" + coID).hashCode();
        int idy = (server + "_" + coID).hashCode();

        // The mask stops a negative idy from sign-extending over the high half that holds idx.
        tableID = ((long) idx << 32) | (idy & 0xFFFFFFFFL);
    }

    public void setServer(String server) {
        this.server = server;

        buildUniqueId();
    }

    public void setId(int id) {
        this.id = id;

        buildUniqueId();
    }

    public void setCoID(int coID) {
        this.coID = coID;

        buildUniqueId();
    }

    public String getServer() {
        return server;
    }

    public int getId() {
        return id;
    }

    public int getCoID() {
        return coID;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (!obj.getClass().equals(getClass())) return false;

        CustomObjectDependency second = (CustomObjectDependency) obj;

        return new EqualsBuilder().append(id, second.id)
                .append(server, second.server)
                .append(coID, second.coID)
                .build();
    }

    @Override
    public int hashCode() {
        // The id goes in as a double, but equal ids give equal doubles, so this stays consistent
        // with equals.
        return new HashCodeBuilder().append(id*0.001)
                .append(server)
                .append(coID)
                .build();
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        // The order must match writeExternal exactly; writeUTF there throws if server is null.
        tableID = oi.readLong();
        server = oi.readUTF();
        id = oi.readInt();
        coID = oi.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeLong(tableID);
        oo.writeUTF(server);
        oo.writeInt(id);
        oo.writeInt(coID);
    }
}
