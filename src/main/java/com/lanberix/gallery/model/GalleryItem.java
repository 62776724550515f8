/*
 * Describes one photo or video by server path, local path or both, and carries it between screens
 * as a Parcelable. Two items count as equal when their derived file names match, whatever their
 * folders or servers.
 */
package com.lanberix.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanberix.gallery.Mode;

public class GalleryItem implements Parcelable {

    public Mode mode;
    public String server;
    public String serverRelativePath;
    public String localAbsolutePath;
    public boolean edited;
    public boolean readonly;
    public String previewServerRelativePath;

    /**
     * The preview path is not set here and stays null until setPreviewServerRelativePath is
     * called.
     */
    public GalleryItem(Mode mode, String server, String serverRelativePath, String localAbsolutePath) {
        this.server = server;
        this.mode = mode;
        this.serverRelativePath = serverRelativePath;
        this.localAbsolutePath = localAbsolutePath;
    }

    public void setPreviewServerRelativePath(String previewServerRelativePath) {
        this.previewServerRelativePath = previewServerRelativePath;
    }

    /*
     * Returns the file name of the item (e.g /sdcard/pictures/LawsOfMotion.jpg -> LawsOfMotion.jpg)
     */
    @SuppressWarnings("WeakerAccess")
    public String getFileName() {
        // The local path wins; the server path is used only when the local one is null or empty,
        // and with neither the name is "".
        String name = localAbsolutePath;
        if (TextUtils.isEmpty(name)) {
            name = serverRelativePath;
        }

        if (TextUtils.isEmpty(name)) {
            return "";
        } else {
            // With no slash lastIndexOf gives -1, so position is 0 and the whole string is
            // returned.
            int position = name.lastIndexOf("/") + 1;
            return name.substring(position);
        }
    }

    @Override
    public boolean equals(Object obj){
        if (obj == null) {
            return false;
        }

        if(!obj.getClass().equals(this.getClass())) {
            return false;
        }

        // Only file names are compared, so /a/x.jpg and /b/x.jpg are equal.
        return getFileName().equals(((GalleryItem)obj).getFileName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; nulls are written as "", so
        // an unparcelled item has empty strings where it had nulls.
        dest.writeInt(mode.ordinal());
        dest.writeString(server == null ? "" : server);
        dest.writeString(serverRelativePath == null ? "" : serverRelativePath);
        dest.writeString(previewServerRelativePath == null ? "" : previewServerRelativePath);
        dest.writeString(localAbsolutePath == null ? "" : localAbsolutePath);
        dest.writeByte((byte)(edited ? 1 : 0));
        dest.writeByte((byte)(readonly ? 1 : 0));
    }

    public GalleryItem(Parcel parcel) {
        // Reading the ordinal back assumes the Mode enum order is the same as when written; an
        // unknown value throws ArrayIndexOutOfBoundsException.
        mode = Mode.values()[parcel.readInt()];
        server = parcel.readString();
        serverRelativePath = parcel.readString();
        previewServerRelativePath = parcel.readString();
        localAbsolutePath = parcel.readString();
        edited = parcel.readByte() != 0;
        readonly = parcel.readByte() != 0;
    }

    /**
     * The Android framework finds this creator by the CREATOR name, and it rebuilds items through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
