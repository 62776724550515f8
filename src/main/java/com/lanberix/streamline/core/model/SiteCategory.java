/*
 * A site category keyed by its server and its id on that server; Gson fills only id and name, and
 * the server is set afterwards, for instance by Site.getCategories. uniqueId, the ORMLite primary
 * key, is the hash of server and id and is recomputed by the constructor, setServer and setId. It
 * is Externalizable so a Site can store its category list as a serialized column.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.utils.Constants;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Simple entity that represents site category, e.g. it has no additional fields.<br/>
 *     Composite key is server for server where category belongs and category id on server.<br/>
 *     The class implements Externalizable.
 */

@DatabaseTable(tableName = "sitecategory")
public class SiteCategory implements Externalizable, AutoCompleteAdapter.AutoCompletable {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_SERVER = "server";



    /**
     * No column name is given, so ORMLite names the column after the field.
     */
    @DatabaseField(id = true)
    private int uniqueId;

    @DatabaseField(columnName = KEY_SERVER)
    private String server;

    @DatabaseField(columnName = KEY_ID)
    @Expose
    @SerializedName(KEY_ID)
    private int id;

    @DatabaseField(columnName = KEY_NAME)
    public
    @Expose
    @SerializedName(KEY_NAME)
    String name;

    public SiteCategory() {
        this("", -1, "");
    }

    public SiteCategory(String server, int id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
        uniqueId = hashCode();
    }

    public void setServer(String server) {
        this.server = server;
        uniqueId = hashCode();
    }

    public void setId(int id) {
        this.id = id;
        uniqueId = hashCode();
    }

    public int getId() { return id; }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(uniqueId);
        out.writeInt(id);
        // writeUTF throws NullPointerException on null, so server and name must be non-null when
        // written; the order here, uniqueId, id, server, name, must match readExternal.
        out.writeUTF(server);
        out.writeUTF(name);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The stored uniqueId is restored as written rather than recomputed from server and id.
        uniqueId = in.readInt();
        id = in.readInt();
        server = in.readUTF();
        name = in.readUTF();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SiteCategory)) return false;

        SiteCategory that = (SiteCategory) o;

        // The name is ignored, so two categories with the same server and id are equal even if
        // their names differ.
        return server.equals(that.server) && id == that.id;

    }

    @Override
    public int hashCode() {
        int result = new HashCodeBuilder().append(server).append(id).build();
        return result;
    }

    @Override
    public int getResourceId() {
        return 0;
    }

    @Override
    public String getVisualString() {
        return name;
    }

    @Override
    public String getMainString() {
        return name;
    }

    @Override
    public String[] getAdditionalStrings() {
        // An autocomplete entry offers only its name, with no additional strings.
        return Constants.ZERO_LENGTH_STRING_ARRAY;
    }
}
