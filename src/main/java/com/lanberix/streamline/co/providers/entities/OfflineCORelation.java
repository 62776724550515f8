/*
 * A stored link from a parent record's field to a related record, per server. The primary key is a
 * hash of all six values, so creating the same link twice gives the same key. Server, parent
 * object, parent record and field ID are indexed for lookup; the related object and record columns
 * are not. Fields are private and read-only through getters once built.
 */
package com.lanberix.streamline.co.providers.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

@DatabaseTable(tableName = "offlinecorelation")
public class OfflineCORelation {
    public static final String KEY_SERVER = "server";
    public static final String KEY_PARENT_OBJ = "parent_obj";
    public static final String KEY_PARENT_REC = "parent_rec";
    public static final String KEY_RELATED_FIELD_ID = "parent_field_id";
    public static final String KEY_RELATED_OBJ = "related_obj";
    public static final String KEY_RELATED_REC = "related_rec";

    /**
     * Not generated by the database; buildId sets it from the other six fields.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(columnName = KEY_SERVER, index = true)
    private String server;

    @DatabaseField(columnName = KEY_PARENT_OBJ, index = true)
    private int parentObj;

    @DatabaseField(columnName = KEY_PARENT_REC, index = true)
    private int parentRec;

    @DatabaseField(columnName = KEY_RELATED_FIELD_ID, index = true)
    private int relatedFieldId;

    @DatabaseField(columnName = KEY_RELATED_OBJ)
    private int relatedObj;

    @DatabaseField(columnName = KEY_RELATED_REC)
    private int relatedRec;

    /**
     * No-argument constructor, as ORMLite requires for loading rows.
     */
    public OfflineCORelation() {
        this("", 0, 0, 0,0, 0);
    }

    public OfflineCORelation(String server,
                             int parentObj,
                             int parentRec,
                             int relatedFieldId,
                             int relatedObj,
                             int relatedRec
    ) {
        this.server = server;
        this.parentObj = parentObj;
        this.parentRec = parentRec;
        this.relatedFieldId = relatedFieldId;
        this.relatedObj = relatedObj;
        this.relatedRec = relatedRec;
        // Has to come after all six assignments, because the hash reads them; moving it earlier
        // would hash default values.
        buildId();
    }

    private void buildId() {
        // The order of the appended values affects the hash, so changing it gives existing links
        // different keys.
        this.id = new HashCodeBuilder()
                .append(server)
                .append(parentObj)
                .append(parentRec)
                .append(relatedFieldId)
                .append(relatedObj)
                .append(relatedRec)
                .build();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("server", server)
                .append("parentObj", parentObj)
                .append("parentRec", parentRec)
                .append("relatedFieldId", relatedFieldId)
                .append("relatedObj", relatedObj)
                .append("relatedRec", relatedRec)
                .build();
    }

    public String getServer() {
        return server;
    }

    public int getParentObj() {
        return parentObj;
    }

    public int getParentRec() {
        return parentRec;
    }

    public int getRelatedFieldId() {
        return relatedFieldId;
    }

    public int getRelatedObj() {
        return relatedObj;
    }

    public int getRelatedRec() {
        return relatedRec;
    }

}
