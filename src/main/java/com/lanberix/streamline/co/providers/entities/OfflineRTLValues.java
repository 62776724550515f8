/*
 * Stores one pending reference: a parent record's list field on a server pointing at a record in
 * another object, by object and record ID. The parent columns say which record and field to
 * update. The rtl columns identify the referenced record that is looked up when it is saved.
 */
package com.lanberix.streamline.co.providers.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

/*
* table to save offline references to lists attached to parent object
*/
@DatabaseTable(tableName = "offlinertlvalues")
public class OfflineRTLValues {

    public static final String COLUMN_SERVER = "server";
    public static final String COLUMN_PARENT_INSTANCE = "parent_rec";
    public static final String COLUMN_PARENT_OBJECT = "parent_obj";
    public static final String COLUMN_FIELD_ID = "field_id";
    public static final String COLUMN_RTL_OBJECT = "rtl_object";
    public static final String COLUMN_RTL_INSTANCE = "rtl_rec";

    /**
     * Generated by the database and not unique across values, so saving the same reference twice
     * makes two rows.
     */
    @DatabaseField(generatedId = true)
    private int generatedId;

    @DatabaseField(columnName = COLUMN_SERVER)
    public String server;

    @DatabaseField(columnName = COLUMN_PARENT_OBJECT)
    public int parentObject;

    @DatabaseField(columnName = COLUMN_PARENT_INSTANCE)
    public int parentInstance;

    @DatabaseField(columnName = COLUMN_FIELD_ID)
    public int fieldId;

    @DatabaseField(columnName = COLUMN_RTL_OBJECT)
    public int rtlObject;

    @DatabaseField(columnName = COLUMN_RTL_INSTANCE)
    public int rtlInstance;

    /**
     * No-argument constructor, as ORMLite requires for loading rows.
     */
    public OfflineRTLValues() {
        this("", 0, 0, 0, 0, 0);
    }

    public OfflineRTLValues(
            String server,
            int parentObject,
            int parentInstance,
            int fieldId,
            int rtlObject,
            int rtlInstance
    ) {
        this.server = server;
        this.parentObject = parentObject;
        this.parentInstance = parentInstance;
        this.fieldId = fieldId;
        this.rtlObject = rtlObject;
        this.rtlInstance = rtlInstance;
    }

    @Override
    public String toString() {
        // Locale.US keeps the numbers in this text the same on every device locale.
        return String.format(Locale.US,
                "server %s, parentObj %s, parentRec %s, field %s, rtlObj %s, rtlRec %s",
                server,
                parentObject,
                parentInstance,
                fieldId,
                rtlObject,
                rtlInstance
        );
    }
}
