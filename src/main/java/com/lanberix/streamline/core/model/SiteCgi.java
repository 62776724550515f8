/*
 * Turns a site's cell identifiers into rows of the "sitecgi" table, one row per cell, using
 * ORMLite annotations. getForSite reads the cell set from the site's location point and builds
 * unsaved records that carry the site's id and server; each record's id stays 0 until the database
 * generates it.
 */
package com.lanberix.streamline.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@DatabaseTable(tableName="sitecgi")
public class SiteCgi {

    public static final String KEY_ID = "id";
    public static final String KEY_SITE_ID = "site_id";
    public static final String KEY_SERVER = "server";

    @DatabaseField(columnName=KEY_ID, generatedId = true)
    protected int id;

    @DatabaseField(columnName=KEY_SITE_ID)
    protected int siteId;

    /**
     * The Java field is named cell but is stored in the "cgi" column.
     */
    @DatabaseField(columnName="cgi")
    protected String cell;

    @DatabaseField(columnName = KEY_SERVER)
    protected String server;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    /**
     * Returns one record per cell, so an empty cell set gives an empty list; the order follows
     * HashSet iteration and is not fixed.
     */
    public static List<SiteCgi> getForSite(final Site site) {
        HashSet<String> cells = site.getLocationPoint().getCell();
        ArrayList<SiteCgi> res = new ArrayList<>(cells.size());
        for (String cell : cells) {
            SiteCgi siteCgi = new SiteCgi();
            siteCgi.cell = cell;
            siteCgi.server = site.server;
            siteCgi.siteId = site.getId();
            res.add(siteCgi);
        }
        return res;
    }

}
