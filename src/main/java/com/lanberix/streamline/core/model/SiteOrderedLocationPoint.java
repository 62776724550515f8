/*
 * Holds a site's coordinates keyed by server and site id. The ORMLite primary key uniqueId is
 * derived from a hash of server and id, and setId recomputes it whenever it runs.
 */
package com.lanberix.streamline.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@DatabaseTable(tableName = "siteorderedlocationpoint")
public class SiteOrderedLocationPoint extends LocationPoint {

    public static final String KEY_ID = "id";
    public static final String KEY_SERVER = "server";

    @DatabaseField(columnName = KEY_ID)
    protected int id;

    @DatabaseField(columnName = KEY_SERVER)
    protected String server;

    /**
     * A derived key, so two records with the same server and id share one row key.
     */
    @DatabaseField(id = true)
    private int uniqueId;

    public SiteOrderedLocationPoint() {
        // ormLite helper only
    }

    public SiteOrderedLocationPoint(Site site) {
        // The server must be set before setId, because setId rebuilds uniqueId from the server; in
        // the other order the key would be built with a null server.
        this.server = site.server;
        setId(site.id);
        this.setLatitude(site.locationPoint.getLatitude());
        this.setLongitude(site.locationPoint.getLongitude());
    }

    private void rebuildUniqueId(){
        uniqueId = hashCode();
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
        rebuildUniqueId();
    }

    @Override
    public int hashCode() {
        // Latitude and longitude do not take part, so only server and id decide the key.
        return new HashCodeBuilder().append(server).append(id).build();
    }
}
