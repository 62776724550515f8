/*
 * An activity type stored in the ORMLite table "activities" and filled from server JSON. It holds
 * an id, a name, a default duration, a compilation reference and flags for whether a site is
 * required, N/A or skip answers are allowed, and events may be created or completed partially.
 * Fields marked Expose(serialize = false) are read from JSON but skipped on output, so with Gson's
 * Expose filtering only the id is written out. COMPARE_BY_NAME orders activities by name.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.utils.Converter;

import java.util.Comparator;

@DatabaseTable (tableName = "activities")
public class ActivityEvent extends UserDependency {

    // Orders by name ignoring case, so "alpha" comes before "Beta". Both names must be non-null.
    public static Comparator<ActivityEvent> COMPARE_BY_NAME = new Comparator<ActivityEvent> () {
        @Override
        public int compare (ActivityEvent lhs, ActivityEvent rhs)
        {
            return lhs.getName ().compareToIgnoreCase (rhs.getName ());
        }
    };

    protected static final String KEY_TABLE_ID = "table_id";

    public static final String KEY_ID = "id";

    public static final String KEY_NAME = "name";

    public static final String KEY_REQUIRED_SITE = "required_site";

    public static final String KEY_CONDITION = "compilation";

    public static final String KEY_NA_AVAILABLE = "na_available";

    public static final String KEY_SKIP_AVAILABLE = "skip_available";

    public static final String KEY_DEFAULT_DURATION = "default_duration";

    public static final String KEY_CAN_CREATE = "can_create";

    public static final String KEY_CAN_PARTIAL = "can_partial";

    // The server-side id. It is separate from tableID, which is the local primary key.
    @Expose
    @SerializedName (KEY_ID)
    @DatabaseField (columnName = KEY_ID)
    protected int ID;

    // ORMLite generates this on insert, so rows stay distinct even when the same server id is
    // stored twice. It has no Expose and stays out of JSON.
    @DatabaseField (columnName = KEY_TABLE_ID, generatedId = true)
    protected int tableID;

    @Expose (serialize = false)
    @SerializedName (KEY_NAME)
    @DatabaseField (columnName = KEY_NAME)
    protected String name;

    @Expose (serialize = false)
    @SerializedName (KEY_REQUIRED_SITE)
    @DatabaseField (columnName = KEY_REQUIRED_SITE)
    protected boolean requiredSite;

    // Stored as a foreign key, so only the referenced row's id is kept in this table. It may be
    // null.
    @Expose (serialize = false)
    @SerializedName (KEY_CONDITION)
    @DatabaseField (columnName = KEY_CONDITION, foreign = true, canBeNull = true)
    protected CompilationOrder compilation;

    @Expose (serialize = false)
    @SerializedName (KEY_DEFAULT_DURATION)
    @DatabaseField (columnName = KEY_DEFAULT_DURATION)
    protected long defaultDuration;

    @Expose (serialize = false)
    @SerializedName (KEY_NA_AVAILABLE)
    @DatabaseField (columnName = KEY_NA_AVAILABLE)
    protected boolean naAvailable;

    @Expose (serialize = false)
    @SerializedName (KEY_SKIP_AVAILABLE)
    @DatabaseField (columnName = KEY_SKIP_AVAILABLE)
    protected boolean skipAvailable;

    @Expose (serialize = false)
    @SerializedName (KEY_CAN_CREATE)
    @DatabaseField (columnName = KEY_CAN_CREATE)
    protected boolean canCreate;

    @Expose (serialize = false)
    @SerializedName (KEY_CAN_PARTIAL)
    @DatabaseField (columnName = KEY_CAN_PARTIAL)
    protected boolean canPartial;

    public ActivityEvent ()
    {
        // ORMLite and Gson both need this no-arg constructor; ID starts at -1 until a value is
        // loaded.
        this (-1);
    }

    public ActivityEvent (int ID)
    {
        this.ID = ID;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public void setRequiredSite (boolean requiredSite)
    {
        this.requiredSite = requiredSite;
    }

    public void setID (int ID)
    {
        this.ID = ID;
    }

    public int getID ()
    {
        return ID;
    }

    public int getTableID ()
    {
        return tableID;
    }

    public void setTableID (int tableID)
    {
        this.tableID = tableID;
    }

    public String getName ()
    {
        return name;
    }

    public boolean isRequiredSite ()
    {
        return requiredSite;
    }

    public boolean canPartial ()
    {
        return canPartial;
    }

    public void setCanPartial (boolean partial)
    {
        this.canPartial = partial;
    }

    public boolean isNaAvailable ()
    {
        return naAvailable;
    }

    public boolean isSkipAvailable ()
    {
        return skipAvailable;
    }

    public void setCompilationHead (CompilationHead compilationHead)
    {
        // Copies only the id and hash into a fresh CompilationOrder, because the foreign field
        // holds that type. Nothing else from the given head is carried over.
        CompilationOrder order = new CompilationOrder ();
        order.setHash (compilationHead.getHash ());
        order.setId (compilationHead.getId ());

        this.compilation = order;
    }

    public CompilationHead getCompilation ()
    {
        // Returned as its CompilationHead supertype; null when nothing was set or loaded.
        return compilation;
    }

    public long getDefaultDuration ()
    {
        return defaultDuration;
    }

    public boolean isCanCreate ()
    {
        return canCreate;
    }

    @Override
    public String toString ()
    {
        // Delegates to Converter.toJSON.
        return Converter.toJSON (this);
    }
}
