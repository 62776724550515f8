/*
 * An ORMLite row caching map data for one combination of server, custom object id, view id,
 * conditions, map layers and user. Gson also parses it for hash, data, deleted and updated.
 * setBaseData stores these base fields and then derives the primary key from them, so the same
 * combination always gives the same id, and hashCode returns that id. deleted and updated have no
 * DatabaseField, so they exist only on parsed objects and are not stored.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@DatabaseTable(tableName = "customobjectmapfull")
public class CustomObjectMapFull {

    /**
     * These constants match the columnName values below, so queries can name columns without
     * repeating the strings.
     */
    public static final String NAME_SERVER = "server";
    public static final String NAME_CO_ID = "co_id";
    public static final String NAME_VIEW_ID = "view_id";
    public static final String NAME_CONDITIONS = "conditions";
    public static final String NAME_UPDATED_AT = "updated_at";
    public static final String NAME_MAP_LAYERS = "sysdef_maplayers";
    public static final String NAME_USER = "user";

    /**
     * The primary key is not generated by the database; buildId sets it, and it stays 0 until
     * setBaseData runs.
     */
    @DatabaseField(id = true)
    private int id;

    @Expose
    @DatabaseField(columnName = "hash")
    private String hash;

    @DatabaseField(columnName = "server")
    private String server;

    @DatabaseField(columnName = "co_id")
    private int coId;

    @DatabaseField(columnName = "view_id")
    private int viewId;

    @DatabaseField(columnName = "conditions")
    private String conditions;

    @DatabaseField(columnName = "sysdef_maplayers")
    private String mapLayers;

    @DatabaseField(columnName = "updated_at")
    private long updatedAt;

    /**
     * SERIALIZABLE stores the whole list as one Java-serialized blob, which in turn calls each
     * group's writeExternal.
     */
    @Expose
    @DatabaseField(columnName = "data", dataType = DataType.SERIALIZABLE)
    private ArrayList<CustomObjectMapGroup> data;

    @Expose
    private List<CustomObjectMapDeleted> deleted;

    @Expose
    private List<CustomObjectMapGroup> updated;

    /**
     * Only the user's id is stored in this column; foreignAutoRefresh loads the full User whenever
     * the row is read.
     */
    @DatabaseField(columnName = "user", foreign = true, foreignAutoRefresh = true)
    private User user;

    public void setBaseData(String server,
                            int coId,
                            int viewId,
                            String conditions,
                            String mapLayers,
                            User user,
                            long updatedAt) {
        this.server = server;
        this.coId = coId;
        this.viewId = viewId;
        this.user = user;
        this.conditions = conditions;
        this.mapLayers = mapLayers;
        this.updatedAt = updatedAt;
        // buildId runs last, after every field it hashes has been assigned, so the id matches the
        // values just stored.
        buildId();
    }

    private void buildId() {
        // The fields are appended in a fixed order, and changing that order changes every id, so
        // rows saved earlier would no longer be found by id.
        HashCodeBuilder builder = new HashCodeBuilder()
                .append(server)
                .append(coId)
                .append(viewId)
                .append(conditions)
                .append(mapLayers);
        // A null user adds 0, so rows without a user still get a stable id.
        this.id = builder.append(user != null ? user.getId() : 0)
                .build();
    }

    public String getHash() {
        return this.hash;
    }

    public ArrayList<CustomObjectMapGroup> getData() {
        return this.data;
    }

    public List<CustomObjectMapDeleted> getDeleted() {
        return this.deleted;
    }

    public List<CustomObjectMapGroup> getUpdated() {
        return this.updated;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getConditions() {
        return this.conditions;
    }

    public String getMapLayers() {
        return this.mapLayers;
    }
}
