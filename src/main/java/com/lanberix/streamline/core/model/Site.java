/*
 * A site belonging to a server, parsed from JSON, stored by ORMLite in "site" and offered as an
 * autocomplete entry. The server together with the server-side id forms its identity: equals and
 * hashCode use them, and tableID, the primary key, is that pair's hash, rebuilt by every
 * constructor and by setId and setServer. Location and categories are stored as serialized blobs.
 * Categories get the site's server stamped on them when read, because each category's JSON fills
 * only its id and name.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@DatabaseTable(tableName = "site")
public class Site extends UserDependency implements AutoCompleteAdapter.AutoCompletable {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_INFO = "info";
    public static final String KEY_GPS = "gps";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_SERVER = "server";
    protected static final String KEY_TABLE_ID = "table_id";

    public static final int EMPTY_SITE_ID = -1;

    /**
     * Derived from server and id through hashCode; it has no setter and is never assigned on its
     * own.
     */
    @DatabaseField(columnName = KEY_TABLE_ID, id = true)
    private int tableID;

    @Expose
    @SerializedName(KEY_ID)
    @DatabaseField(columnName = KEY_ID, uniqueCombo = true)
    protected int id;

    /**
     * Together with id this forms a unique pair in the table.
     */
    @DatabaseField(columnName = KEY_SERVER, index = true, uniqueCombo = true)
    protected String server;


    /**
     * The JSON key and column "name" fill siteID, while "info" fills name; getVisualString shows
     * them as "siteID (name)".
     */
    @Expose(serialize = true)
    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = KEY_NAME, index = true)
    protected String siteID;

    @Expose(serialize = true)
    @SerializedName(KEY_INFO)
    @DatabaseField(columnName = KEY_INFO)
    protected String name;

    @Expose(serialize = true)
    @SerializedName(KEY_GPS)
    @DatabaseField(columnName = KEY_GPS, dataType = DataType.SERIALIZABLE)
    protected SiteLocationPoint locationPoint;

    @SerializedName(KEY_CATEGORIES)
    @Expose
    @DatabaseField(columnName = KEY_CATEGORIES, dataType = DataType.SERIALIZABLE)
    protected ArrayList<SiteCategory> categories;

    @Expose
    @SerializedName(KEY_MOBILE)
    @DatabaseField(columnName = KEY_MOBILE)
    protected boolean mobile;

    /**
     * Default constructor, creates an empty site with EMPTY_SITE_ID id value
     */
    public Site() {
        // An empty site has an empty server string and id -1.
        this("", EMPTY_SITE_ID);
    }

    public Site(String server, int id) {
        this(server, id, "", "");
    }

    public Site(String server, int id, String siteID, String name) {
        this.server = server;
        this.id = id;
        this.siteID = siteID;
        this.name = name;
        // Constructors always create a location and an empty category list, so neither starts out
        // null.
        locationPoint = new SiteLocationPoint();
        categories = new ArrayList<SiteCategory>();

        buildUniqueId();
    }

    public void setId(int id) {
        this.id = id;
        buildUniqueId();
    }

    public void setServer(String server) {
        this.server = server;
        buildUniqueId();
    }

    private void buildUniqueId() {
        tableID = hashCode();
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getSiteID() {
        return siteID;
    }

    public String getName() {
        return name;
    }

    public SiteLocationPoint getLocationPoint() {
        return locationPoint;
    }

    /**
     * Writes this site's server into every category before returning a read-only view; each
     * category's setServer also rebuilds its uniqueId to match.
     */
    public List<SiteCategory> getCategories() {
        for(final SiteCategory category : categories) {
            category.setServer(server);
        }
        return Collections.unmodifiableList(categories);
    }

    public boolean isMobile() {
        return mobile;
    }

    @Override
    public String toString() {
        // Prints the server followed by the whole site as JSON.
        return String.format("%s: %s", server, Converter.toJSON(this));
    }

    @Override
    public int getResourceId() {
        return 0;
    }

    @Override
    public String getVisualString() {
        return String.format("%s (%s)", siteID, name);
    }

    @Override
    public String getMainString() {
        return siteID;
    }

    @Override
    public String[] getAdditionalStrings() {
        return new String[]{name};
    }

    @Override
    public boolean equals(Object obj) {
        if(null == obj) {
            return false;
        }
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof Site)) {
            return false;
        }

        Site otherObject = (Site) obj;
        // Two sites are equal when they share server and server-side id, whatever their names or
        // locations.
        return server.equals(otherObject.server) && id == otherObject.getId();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal sites hash alike and end up with the same
        // tableID.
        return new HashCodeBuilder().append(server).append(id).build();
    }
}
