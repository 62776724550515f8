/*
 * Stores one row per server, object ID and record ID, meaning that record's attachments have been
 * sent. The primary key is a hash of those three values, so the same triple always gets the same
 * key.
 */
package com.lanberix.streamline.co.providers.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.UserDependency;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@DatabaseTable(tableName = "records_with_sent_attachments")
public class InstanceWithSentAttachments extends UserDependency {

    public final static String COLUMN_CO_ID = "co_id";
    public final static String COLUMN_CI_ID = "ci_id";
    public final static String COLUMN_SERVER = "server";

    /**
     * Not generated by the database; it is set in the constructor from the other three fields.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(columnName = COLUMN_SERVER, uniqueCombo = true)
    public String server;

    @DatabaseField(columnName = COLUMN_CO_ID, uniqueCombo = true)
    public int coId;

    @DatabaseField(columnName = COLUMN_CI_ID, uniqueCombo = true)
    public int ciId;

    /**
     * No-argument constructor, as ORMLite requires for loading rows.
     */
    public InstanceWithSentAttachments() {
        this("", 0, 0);
    }

    public InstanceWithSentAttachments(String server, int coId, int ciId) {
        this.server = server;
        this.coId = coId;
        this.ciId = ciId;
        // Must run after the three fields are set, since the hash reads them.
        this.id = buildId();
    }

    private int buildId() {
        return new HashCodeBuilder().append(server).append(coId).append(ciId).build();
    }

}
