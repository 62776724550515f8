/*
 * Links a local image to its copies and server location: original, small and edited file names,
 * editing angle, origin and download/sync flags, plus server-relative URL and preview URL, stored
 * by ORMLite in "mediafiledescriptor" under a generated id. It passes between Android components
 * as a Parcelable, so writeToParcel and the Parcel constructor must list the same fields in the
 * same order and types. Equality and hashing go by original file name, adding the server when both
 * sides know one. toGalleryItem resolves a local path through the injected StorageManager,
 * preferring the original file over the compressed copy.
 */
package com.lanberix.streamline.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.gallery.Mode;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;

import java.io.File;

/**
 * A small descriptor for local image file, it used to maintain connection to original media file, e.g. original file, gallery file and angle used during editing.
 */

@DatabaseTable(tableName = "mediafiledescriptor")
public class MediaFileDescriptor implements Parcelable {

    public static final String KEY_ID = "id";
    public static final String KEY_SERVER = "server";
    public static final String KEY_ORIGINAL_FILE_NAME = "original_file";
    public static final String KEY_SMALL_FILE_NAME = "small_file";
    public static final String KEY_EDITED_FILE_NAME = "edited_file";
    public static final String KEY_ANGLE = "angle";
    public static final String KEY_IS_FROM_PORTAL = "is_from_portal";
    public static final String KEY_IS_DOWNLOADED = "is_downloaded";
    public static final String KEY_IS_SYNCED = "is_synced";


    public static final String KEY_URL = "url";
    public static final String KEY_PREVIEW_URL = "preview_url";

    /**
     * ORMLite assigns this on insert; an instance made with the no-argument constructor holds 0
     * until then.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    protected int id;

    @DatabaseField(columnName = KEY_SERVER)
    protected String server;

    @DatabaseField(columnName = KEY_ORIGINAL_FILE_NAME)
    protected String originalFileName;

    @DatabaseField(columnName = KEY_SMALL_FILE_NAME)
    protected String smallFileName;

    @DatabaseField(columnName = KEY_EDITED_FILE_NAME)
    protected String editedFileName;

    @DatabaseField(columnName = KEY_ANGLE)
    protected int angle;

    @DatabaseField(columnName = KEY_IS_FROM_PORTAL)
    protected boolean isFromPortal;

    @DatabaseField(columnName = KEY_IS_DOWNLOADED)
    protected boolean isDownloaded;

    @DatabaseField(columnName = KEY_URL)
    private String url;

    @DatabaseField(columnName = KEY_PREVIEW_URL)
    private String previewUrl;

    @DatabaseField(columnName = KEY_IS_SYNCED)
    private boolean isSync;

    public MediaFileDescriptor() {

    }

    /**
     * Sets only the id; every other field keeps its default of null, 0 or false.
     */
    public MediaFileDescriptor(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getSmallFileName() {
        return smallFileName;
    }

    public void setSmallFileName(String smallFileName) {
        this.smallFileName = smallFileName;
    }

    public String getEditedFileName() {
        return editedFileName;
    }

    public void setEditedFileName(String editedFileName) {
        this.editedFileName = editedFileName;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public boolean isFromPortal() {
        return isFromPortal;
    }

    public void setFromPortal(boolean fromPortal) {
        isFromPortal = fromPortal;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setSync(boolean isSync) {
        this.isSync = isSync;
    }

    public boolean isSync() {
        return isSync;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the parcel layout; the Parcel constructor reads in exactly the same
        // order, so a new field must be appended in both places.
        dest.writeInt(id);
        dest.writeString(server);
        dest.writeString(originalFileName);
        dest.writeString(smallFileName);
        dest.writeString(editedFileName);
        dest.writeInt(angle);
        // Booleans travel as one byte each, 1 for true, and the reader treats only 1 as true.
        dest.writeByte((byte) (isFromPortal ? 1 : 0));
        dest.writeByte((byte) (isDownloaded ? 1 : 0));

        dest.writeString(url);
        // A null preview URL is written as an empty string, so after a round trip previewUrl is ""
        // rather than null, while url can still come back null.
        dest.writeString(previewUrl == null ? "" : previewUrl);
        dest.writeByte((byte) (isSync ? 1 : 0));
    }

    MediaFileDescriptor(Parcel in) {
        this.id = in.readInt();
        this.server = in.readString();
        this.originalFileName = in.readString();
        this.smallFileName = in.readString();
        this.editedFileName = in.readString();
        this.angle = in.readInt();
        this.isFromPortal = in.readByte() == 1;
        this.isDownloaded = in.readByte() == 1;

        this.url = in.readString();
        this.previewUrl = in.readString();
        this.isSync = in.readByte() == 1;
    }

    /**
     * Android looks up this static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public MediaFileDescriptor createFromParcel(Parcel source) {
            return new MediaFileDescriptor(source);
        }

        @Override
        public MediaFileDescriptor[] newArray(int size) {
            return new MediaFileDescriptor[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        // Whenever this descriptor has no original file name, equals returns false.
        if(originalFileName == null) {
            return false;
        }
        // When both servers are known, file name and server must both match; if either server is
        // null only file names count, e.g. "a.jpg" on a server equals "a.jpg" with a null server.
        if(o instanceof MediaFileDescriptor && server != null && ((MediaFileDescriptor) o).getServer() != null) {
            return originalFileName.equals(((MediaFileDescriptor) o).getOriginalFileName()) && server.equals(((MediaFileDescriptor) o).getServer());
        } else if(o instanceof MediaFileDescriptor) {
            return originalFileName.equals(((MediaFileDescriptor) o).getOriginalFileName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Every equals path requires equal file names, so hashing the file name alone keeps equal
        // descriptors in the same bucket.
        return originalFileName == null ? 0 : originalFileName.hashCode();
    }

    /**
     * The server field is shared with previewUrl, so calling setPreviewUrl with another server
     * also changes the server that url belongs to.
     */
    public void setUrl(String server, String serverRelativePath) {
        this.server = server;
        url = serverRelativePath;
    }

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String server, String serverRelativePath) {
        this.server = server;
        this.previewUrl = serverRelativePath;
    }

    /**
     * Looks for the ORIGINAL file first, then the COMPRESSED_MEDIA copy, and leaves imageUri empty
     * when neither exists; server, URL and preview path are copied onto the item in every case.
     */
    public GalleryItem toGalleryItem(Mode mode) {
        final String fileName = this.getOriginalFileName();
        String imageUri = "";
        // Resolved from the injector on each call rather than held as a field.
        final StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        final boolean originalFileExists = storageManager.fileExists(fileName, StorageManager.FileType.ORIGINAL);
        if (originalFileExists) {
            final File originalFile = storageManager.getFile(fileName, StorageManager.FileType.ORIGINAL);
            imageUri = originalFile.getAbsolutePath();
        } else {
            final boolean mediaFileExists = storageManager.fileExists(fileName, StorageManager.FileType.COMPRESSED_MEDIA);
            if (mediaFileExists) {
                final File mediaFile = storageManager.getFile(fileName, StorageManager.FileType.COMPRESSED_MEDIA);
                imageUri = mediaFile.getAbsolutePath();
            }
        }
        final GalleryItem result = new GalleryItem(mode, this.getServer(), this.getUrl(), imageUri);
        result.previewServerRelativePath = this.getPreviewUrl();
        return result;
    }
}
