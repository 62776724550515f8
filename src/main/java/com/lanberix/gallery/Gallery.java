/*
 * Launches GalleryActivity with settings collected by Builder and packed into Intent extras under
 * the KEY_ constants. The host app supplies behaviour through the static consumer, which must be
 * assigned before Builder.show is called, otherwise show throws. The listener interfaces are the
 * callback types that Consumer methods accept for dialog and download outcomes. The result comes
 * back to the source activity through the request code passed to show.
 */
package com.lanberix.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.gallery.view.GalleryActivity;
import com.lanberix.streamline.domain.download.Download;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class Gallery {

    /**
     * These keys name the extras written in show; renaming one changes what the receiving screen
     * must read.
     */
    public static final String KEY_GALLERY_ITEMS = "gallery_items";
    public static final String KEY_FILE_NAME_PREFIX = "file_name_prefix";
    public static final String KEY_MODE = "mode";
    public static final String KEY_CAN_CREATE = "can_create";
    public static final String KEY_CAN_DELETE = "can_delete";
    public static final String KEY_CAN_EDIT = "can_edit";
    public static final String KEY_DELETED_ITEMS = "deleted_gallery_items";
    public static final String KEY_ITEMS_LIMIT = "items_limit";
    public static final String KEY_START_POSITION = "start_position";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_SERVER = "server";

    /**
     * Static and therefore shared by every Builder and gallery launch in the process; show only
     * checks that it is non-null.
     */
    public static Consumer consumer;

    public interface DialogListener {
        void onOk();

        void onCancel();
    }

    public interface DownloadListener {
        void onCompleted(Download download);

        void onError(String path);

        void onStop();
    }

    public interface DialogOnCancelListener {
        void onCancel();
    }

    /**
     * Callbacks the gallery needs from its host; none has a default, so an implementation must
     * provide all of them.
     */
    public interface Consumer {

        File saveItemEdition(GalleryItem item, byte[] img, File oldFile);

        File getFileFor(GalleryItem item);

        void download(GalleryItem item);

        void setDownloadListener(DownloadListener downloadListener);

        void setFragmentManager(FragmentManager fragmentManager);

        Picasso getPicassoInstance(GalleryItem galleryItem);

        void showThumbnail(GalleryItem item, ImageView imageView);

        void showError(String error);

        void showError(int titleRes, int textResource);

        boolean canDownload();

        boolean isInternetAvailable();

        void showRequiredPermissionDialog(int requestCode, DialogListener listener);

        void showAllowPermissionInSettingsDialog(Context context, int which, final DialogOnCancelListener listener);

        String getCannotDownloadError();

        void onGalleryShow(GalleryActivity galleryActivity);

        File getMediaFolder();

        void onItemsDelete(List<GalleryItem> deletedItems);

        Date getCurrentDate();

        Uri uriFromFile(Context context, File file);
    }

    public static class Builder {

        /**
         * Starts with room for five items but grows as needed; it is passed whole as a parcelable
         * list, so every item must survive GalleryItem's parcel round trip.
         */
        private ArrayList<GalleryItem> galleryItems;
        private String fileNamePrefix;
        private Mode mode;
        /**
         * Create, delete and edit are allowed unless turned off, with no item limit below
         * Integer.MAX_VALUE and the view starting at the first item.
         */
        private boolean canCreate = true;
        private boolean canDelete = true;
        private boolean canEdit = true;
        private int itemsLimit = Integer.MAX_VALUE;
        private int startPosition = 0;
        private Activity sourceActivity;
        private boolean signature = false;
        private String server;

        public Builder(String mediaServer, Activity sourceActivity, Mode mode) {
            this.server = mediaServer;
            this.sourceActivity = sourceActivity;
            this.mode = mode;
            galleryItems = new ArrayList<>(5);
        }

        public Builder addItem(GalleryItem galleryItem) {
            this.galleryItems.add(galleryItem);
            return this;
        }

        public Builder addItems(List<GalleryItem> galleryItems) {
            // A null list throws here from addAll.
            this.galleryItems.addAll(galleryItems);
            return this;
        }

        public Builder canCreate(boolean flag) {
            canCreate = flag;
            return this;
        }

        public Builder canDelete(boolean flag) {
            canDelete = flag;
            return this;
        }

        public Builder canEdit(boolean flag) {
            canEdit = flag;
            return this;
        }

        public Builder withItemsLimit(int itemsLimit) {
            this.itemsLimit = itemsLimit;
            return this;
        }

        public Builder withFileNamePrefix(String prefix) {
            this.fileNamePrefix = prefix;
            return this;
        }

        public Builder withStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder asSignature(boolean signature) {
            this.signature = signature;
            return this;
        }

        /**
         * requestCode is handed to startActivityForResult so the source activity can match the
         * returned result in its result callback.
         */
        public void show(int requestCode) {
            if (consumer == null) {
                throw new RuntimeException("Need specify gallery consumer");
            }

            Intent i = new Intent(sourceActivity, GalleryActivity.class);
            i.putExtra(KEY_FILE_NAME_PREFIX, fileNamePrefix);
            i.putParcelableArrayListExtra(KEY_GALLERY_ITEMS, galleryItems);
            // The mode travels as its ordinal, so the reader must map it back with Mode.values()
            // and the enum order must not change between write and read.
            i.putExtra(KEY_MODE, mode.ordinal());
            i.putExtra(KEY_CAN_CREATE, canCreate);
            i.putExtra(KEY_CAN_DELETE, canDelete);
            i.putExtra(KEY_CAN_EDIT, canEdit);
            i.putExtra(KEY_ITEMS_LIMIT, itemsLimit);
            i.putExtra(KEY_START_POSITION, startPosition);
            i.putExtra(KEY_SIGNATURE, signature);
            i.putExtra(KEY_SERVER, server);
            sourceActivity.startActivityForResult(i, requestCode);
        }
    }
}
