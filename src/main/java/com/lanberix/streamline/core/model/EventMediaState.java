/*
 * Maps a row of the events_media table: a unique file name with a serialized string-to-string
 * description map, keyed by a generated id.
 */
package com.lanberix.streamline.core.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

@DatabaseTable(tableName = "events_media")
public class EventMediaState extends UserDependency {

    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_DESC = "desc";

    @DatabaseField(columnName = COLUMN_FILE_NAME, unique = true)
    public String fileName;

    @DatabaseField(columnName = COLUMN_DESC, dataType = DataType.SERIALIZABLE)
    public HashMap<String, String> desc;

    @DatabaseField(generatedId = true)
    private int id;
}
