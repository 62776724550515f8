/*
 * Holds a snapshot of a BinaryTransmission as a row of the TXTransmissions table, so a
 * transmission's progress and settings can be saved and read back. morphing builds the snapshot
 * from a live transmission, copying the shared fields for every type and the file path,
 * auto-delete flag and request parameters only for uploads. The owning user comes from
 * UserDependency and is not set here.
 */
package com.lanberix.streamline.core.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.model.UserDependency;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.net.transmission.UploadBinaryTransmission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "TXTransmissions")
public class BinaryTransmissionStoredState extends UserDependency {

    /**
     * Column names, kept as constants so queries can name the same columns the fields map to.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_STATE = "state";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FILE_ABSOLUTE_PATH = "file_absolute_path";
    public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_LAST_CHANGED = "last_changed";
    public static final String KEY_BYTES_COMPLETED = "bytes_completed";
    public static final String KEY_HOST = "host";
    public static final String KEY_AUTO_DELETE_FILE_AFTER_SEND = "auto_delete_file_after_send";
    public static final String KEY_REQUEST_PARAMETERS = "request_parameters";


    /**
     * The key is the transmission's own ID, not a generated one, so saving the same transmission
     * again targets the same row.
     */
    @DatabaseField(id = true, unique = true, columnName = KEY_ID)
    public int id;

    /**
     * A HashMap rather than a Map because SERIALIZABLE storage needs a Serializable field type,
     * which the Map interface is not.
     */
    @DatabaseField(columnName = KEY_DESCRIPTION, dataType = DataType.SERIALIZABLE)
    public HashMap<String, String> description;

    @DatabaseField(columnName = KEY_STATE)
    public Transmission.State state;

    @DatabaseField(columnName = KEY_TYPE)
    public Transmission.Type type;

    @DatabaseField(columnName = KEY_FILE_ABSOLUTE_PATH)
    public String fileAbsolutePath;

    @DatabaseField(columnName = KEY_FILE_NAME)
    public String fileName;

    @DatabaseField(columnName = KEY_CREATED_AT)
    public long createdAt;

    @DatabaseField(columnName = KEY_LAST_CHANGED)
    public long lastChanged;

    @DatabaseField(columnName = KEY_BYTES_COMPLETED)
    public int bytesCompleted = 0;

    @DatabaseField(columnName = KEY_HOST)
    public String host;

    @DatabaseField(columnName = KEY_AUTO_DELETE_FILE_AFTER_SEND)
    public boolean autoDeleteFileAfterSend;

    @DatabaseField(columnName = KEY_REQUEST_PARAMETERS, dataType = DataType.SERIALIZABLE)
    public Serializable requestParameters;

    /**
     * Builds a new state from a transmission; lastChanged is not set here and stays 0.
     */
    public static BinaryTransmissionStoredState morphing(BinaryTransmission binaryTransmission) {
        BinaryTransmissionStoredState storedState = new BinaryTransmissionStoredState();
        storedState.id = binaryTransmission.getID();
        storedState.createdAt = binaryTransmission.getCreatedAt();
        storedState.host = binaryTransmission.getHost();

        String fileName;

        switch (binaryTransmission.getType()) {
            case UPLOAD:
                // An UPLOAD-typed transmission must be an UploadBinaryTransmission, or this cast
                // throws ClassCastException.
                UploadBinaryTransmission transmission = (UploadBinaryTransmission) binaryTransmission;
                storedState.fileAbsolutePath = transmission.getFileAbsolutePath();
                storedState.autoDeleteFileAfterSend = transmission.isAutoDeleteFileAfterSend();
                fileName = binaryTransmission.getFileName();

                RequestTransmissionHolder holder = transmission.getRequestTransmissionHolder();
                // Parameters are taken only when both the holder and its request exist; otherwise
                // the field stays null.
                if (holder != null) {
                    Request request = holder.getRequest();
                    if (request != null) {
                        // The reference is shared, not copied, so later changes to the request's
                        // parameters show up here until the state is stored.
                        storedState.requestParameters = request.parameters;
                    }
                }
                break;

            default:
                fileName = binaryTransmission.getFileName();
                break;
        }

        storedState.fileName = fileName;
        storedState.bytesCompleted = binaryTransmission.getBytesCompleted();

        Map<String, String> description = binaryTransmission.getDescription();
        // A null or empty description leaves the field null rather than storing an empty map.
        // Otherwise the entries go into a new HashMap of matching size, detached from the
        // transmission's map.
        if (description != null && !description.isEmpty()) {
            storedState.description = new HashMap<>(description.size());
            for (Map.Entry<String, String> entrySet : description.entrySet()) {
                storedState.description.put(entrySet.getKey(), entrySet.getValue());
            }
        }

        storedState.state = binaryTransmission.getState();
        storedState.type = binaryTransmission.getType();

        return storedState;
    }
}
