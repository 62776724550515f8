package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A server status code with its message, as synced from the "statuses" command and kept in the
 * "statuserror" table by ResponseStatusProviderImpl.
 */
@DatabaseTable(tableName = "statuserror")
public class StatusError {

    public static final String KEY_CODE = "code";
    public static final String KEY_MESSAGE = "message";

    @DatabaseField(generatedId = true)
    private int localId;

    @Expose
    @SerializedName(KEY_CODE)
    @DatabaseField(columnName = KEY_CODE)
    private int code;

    @Expose
    @SerializedName(KEY_MESSAGE)
    @DatabaseField(columnName = KEY_MESSAGE)
    private String message;

    public StatusError() {
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
