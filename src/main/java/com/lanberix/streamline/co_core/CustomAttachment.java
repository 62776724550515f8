/*
 * Describes a single file attached to a custom instance: its server link and thumbnail, local
 * path, creator, creation time, location, pending offline edit and parameter lists. Fields marked
 * @Expose are mapped to JSON keys through Gson, while the remaining fields hold local state only.
 * Persistence uses a hand-written Externalizable layout, and readExternal must read fields in
 * exactly the order that writeExternal writes them. Equality and hashing depend only on the file
 * name, which comes from the server path when one is set and from the local path otherwise.
 */
package com.lanberix.streamline.co_core;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.core.model.DeviceLocationPoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomAttachment implements Externalizable {
    public static final String KEY_ID = "id";
    public static final String KEY_LINK = "link";
    public static final String KEY_THUMB = "thumb";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_FIELD_ID = "field_id";
    public static final String KEY_CREATED_BY = "created_by";
    public static final String KEY_TEXT = "text";
    public static final String KEY_FILE_FIELD = "file_field";

    @Expose
    @SerializedName(CustomAttachment.KEY_ID)
    public int id;
    @Expose
    @SerializedName(CustomAttachment.KEY_FILE_FIELD)
    public boolean asFileFieldValue;
    @Expose
    @SerializedName(CustomAttachment.KEY_FIELD_ID)
    public Integer fieldId;
    /**
     * Not mapped to JSON. A null value means unknown; isSyncedWithServer fills it in, and
     * writeExternal writes null as SYNC.
     */
    public AttachmentStatuses status;
    @Expose
    @SerializedName(CustomAttachment.KEY_LINK)
    public String serverRelativePath = "";
    @Expose
    @SerializedName(CustomAttachment.KEY_THUMB)
    public String thumb = "";
    public String localAbsolutePath;
    public long fileSize;
    @Expose
    @SerializedName(CustomAttachment.KEY_CREATED_AT)
    public Date createdAt;
    @Expose
    @SerializedName(CustomAttachment.KEY_CREATED_BY)
    public String createdBy;
    public boolean copyBeforeSend;
    public OfflineEdit offlineEdit;
    @Expose
    @SerializedName(CustomAttachment.KEY_TEXT)
    public String text;
    public boolean canCreateOffline = true;
    public DeviceLocationPoint locationPoint;
    public boolean autoDeleteFileAfterSend;
    public ArrayList<CustomFillParameter> parentInstanceParameters;
    public ArrayList<CustomFillParameter> attachmentParameters;

    /**
     * absolutePath is used only to work out createdAt; localAbsolutePath always starts empty.
     */
    public CustomAttachment(DeviceLocationPoint locationPoint, String absolutePath) {
        createdAt = getCreatedAtFrom(absolutePath);
        createdBy = "";
        localAbsolutePath = "";
        text = "";
        this.locationPoint = locationPoint;
        asFileFieldValue = false;
    }

    public CustomAttachment() {
        this(DeviceLocationPoint.EMPTY, "");
    }

    /**
     * Uses the first timestamp in the path in the form month-day-year_hour-minute-second with
     * two-digit parts and a four-digit year, parsed in the default time zone. An empty path, a
     * path with no timestamp, or a failed parse gives the current time.
     */
    private Date getCreatedAtFrom(String absolutePath) {
        if (TextUtils.isEmpty(absolutePath)) {
            return new Date();
        }
        String regex = "\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}-\\d{2}";
        Matcher m = Pattern.compile(regex).matcher(absolutePath);
        if (m.find()) {
            try {
                return new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss", Locale.UK).parse(m.group(0));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return new Date();
    }

    public String getFileExtension() {
        // The text after the last dot is taken, so "photo.tar.gz" gives "gz", and a path without a
        // dot gives "".
        int dotPosImg = getPath().lastIndexOf('.');

        if (dotPosImg >= 0) {
            return getPath().substring(dotPosImg + 1);
        }

        return "";
    }

    private String getPath() {
        // A non-empty server path always takes precedence over the local path.
        return TextUtils.isEmpty(serverRelativePath) ? localAbsolutePath : serverRelativePath;
    }

    public String getFileName() {
        String path = getPath();
        // A null path can only come from localAbsolutePath, because the server path is used only
        // when it is non-empty.
        if (path == null)
            return "";
        // Returns the last segment after '/', so "files/abc/photo.jpg" gives "photo.jpg".
        String[] array = getPath().split("/");
        return array[array.length - 1];
    }

    @SuppressWarnings("unused")
    public boolean isSyncedWithServer() {
        if (status == null) {
            // A positive id is taken to mean a server copy exists, so the status becomes SYNC;
            // otherwise it becomes CREATE. The result is stored back in status.
            status = (id > 0) ? AttachmentStatuses.SYNC : AttachmentStatuses.CREATE;
        }
        return status == AttachmentStatuses.SYNC;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "id '%d', local path: '%s', server path: '%s', auto delete: %s",
                id, localAbsolutePath, serverRelativePath, autoDeleteFileAfterSend);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (!(object instanceof CustomAttachment)) {
            return false;
        }

        CustomAttachment customAttachment = (CustomAttachment) object;
        // Two attachments with the same file name in different folders compare equal, and hashCode
        // uses the same key so the two stay consistent.
        return getFileName().equals(customAttachment.getFileName());
    }

    @Override
    public int hashCode() {
        return getFileName().hashCode();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must read fields in exactly the order writeExternal writes them; any change has to be
        // made to both methods.
        id = in.readInt();
        status = (AttachmentStatuses) in.readObject();
        asFileFieldValue = in.readBoolean();
        int fieldIdInt = in.readInt();
        // -1 marks a null fieldId, so a real id of -1 reads back as null.
        fieldId = fieldIdInt == -1 ? null : fieldIdInt;
        serverRelativePath = in.readUTF();
        thumb = in.readUTF();
        localAbsolutePath = in.readUTF();
        long createdAtLong = in.readLong();
        // -1 marks a null creation date.
        createdAt = createdAtLong != -1 ? new Date(createdAtLong) : null;
        createdBy = in.readUTF();
        copyBeforeSend = in.readBoolean();
        // An int flag of 1 means the optional object comes next in the stream.
        if (in.readInt() == 1) {
            offlineEdit = (OfflineEdit) in.readObject();
        }
        text = in.readUTF();
        if (in.readInt() == 1) {
            parentInstanceParameters = (ArrayList) in.readObject();
        }
        if (in.readInt() == 1) {
            attachmentParameters = (ArrayList) in.readObject();
        }
        canCreateOffline = in.readBoolean();
        locationPoint = (DeviceLocationPoint) in.readObject();
        autoDeleteFileAfterSend = in.readBoolean();
        fileSize = in.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(id);
        // A null status is written as SYNC, so after a round trip an unknown status reads back as
        // synced.
        out.writeObject(status == null ? AttachmentStatuses.SYNC : status);
        out.writeBoolean(asFileFieldValue);
        out.writeInt(fieldId == null ? -1 : fieldId);
        // writeUTF throws on null, so serverRelativePath, thumb, localAbsolutePath and text must
        // be non-null when writing.
        out.writeUTF(serverRelativePath);
        out.writeUTF(thumb);
        out.writeUTF(localAbsolutePath);
        out.writeLong(createdAt == null ? -1 : createdAt.getTime());
        // A null creator is replaced by "" in this object itself, not only in the stream.
        if (createdBy == null) {
            createdBy = "";
        }
        out.writeUTF(createdBy);
        out.writeBoolean(copyBeforeSend);
        out.writeInt(offlineEdit == null ? 0 : 1);
        if (offlineEdit != null) {
            out.writeObject(offlineEdit);
        }
        out.writeUTF(text);
        out.writeInt(parentInstanceParameters == null ? 0 : 1);
        if (parentInstanceParameters != null) {
            out.writeObject(parentInstanceParameters);
        }
        out.writeInt(attachmentParameters == null ? 0 : 1);
        if (attachmentParameters != null) {
            out.writeObject(attachmentParameters);
        }
        out.writeBoolean(canCreateOffline);
        // A null location is likewise replaced by the EMPTY point in the object before it is
        // written.
        if (locationPoint == null) {
            locationPoint = DeviceLocationPoint.EMPTY;
        }
        out.writeObject(locationPoint);
        out.writeBoolean(autoDeleteFileAfterSend);
        out.writeLong(fileSize);
    }

    public boolean isNotForDelete() {
        // An attachment is excluded if its status is DELETE or if it has a pending offline edit of
        // type DELETE.
        if (status != null && status == AttachmentStatuses.DELETE) {
            return false;
        }
        return offlineEdit == null || offlineEdit.getType() != OfflineEdit.Type.DELETE;
    }

    /**
     * Only the server path, thumbnail and id are copied; the local path, status and all other
     * fields stay as they were.
     */
    public void mergeWithServer(CustomAttachment attachment) {
        serverRelativePath = attachment.serverRelativePath;
        thumb = attachment.thumb;
        id = attachment.id;
    }
}
