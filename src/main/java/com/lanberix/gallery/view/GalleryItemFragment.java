/*
 * Shows one gallery item in a pager page: onCreateView wires the zoomable preview, download button
 * and thumbnail, then onViewCreated calls showPreview, which loads the local file through the
 * listener's Picasso instance or falls back to the download button when the file is absent but a
 * server path exists. Photos are resized to the gallery width with their EXIF orientation taken
 * into account, while videos load through a path prefixed with video:. The listener supplies
 * sizes, Picasso, thumbnails and download handling, and reload repeats showPreview after dropping
 * Picasso's cached entry. toBitmap and toOriginalBitmap need the view created and Gallery.consumer
 * set.
 */
package com.lanberix.gallery.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.R;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.gallery.ui.widget.TouchImageView;
import com.lanberix.streamline.domain.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class GalleryItemFragment extends Fragment implements View.OnClickListener {

    static final Logger log = LoggerFactory.getLogger(GalleryItemFragment.class);

    private TouchImageView imageView;
    private View downloadView;
    private ImageView thumbnail;

    private GalleryAdapter.GalleryListener listener;

    private GalleryItem item;

    public GalleryItemFragment(GalleryItem item, GalleryAdapter.GalleryListener listener) {
        this.item = item;
        this.listener = listener;
    }

    public GalleryItem getItem() {
        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_item, container, false);

        imageView = view.findViewById(R.id.preview);
        imageView.setMaxZoom(5f);
        downloadView = view.findViewById(R.id.download);
        downloadView.setOnClickListener(this);
        thumbnail = view.findViewById(R.id.thumbnail);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showPreview(false);
    }

    private void showPreview(boolean forceRefresh) {
        // Without a consumer or a local path there is no file to show; the download button appears
        // only when a server path exists, otherwise the page stays empty.
        if(Gallery.consumer == null || TextUtils.isEmpty((item.localAbsolutePath))) {
            if(!TextUtils.isEmpty(item.serverRelativePath)) {
                showDownloadButton();
            }
            return;
        }

        File file = Gallery.consumer.getFileFor(item);

        // On reload the download button is hidden and Picasso's cache entry for the file is
        // dropped, so a rewritten file is decoded again rather than served from memory.
        if(forceRefresh) {
            downloadView.setVisibility(View.GONE);
            getPicasso().invalidate(file);
        }

        if(file.exists()) {
            showPicassoPreview(file);
        } else if(!TextUtils.isEmpty(item.serverRelativePath)) {
            showDownloadButton();
        }
    }

    private Picasso getPicasso() {
        return listener.getPicassoInstance(item);
    }

    private void showPicassoPreview(final File file) {
        log.toDebug("Show picasso preview " + file.getAbsolutePath());
        switch (item.mode) {
            case PHOTO:
                // inJustDecodeBounds fills only outWidth and outHeight from the file, without
                // allocating pixels.
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

                int reqWidth = listener.getGalleryWidth();
                // Height keeps the stored aspect ratio at the gallery width, for example 4000 x
                // 3000 at width 1080 gives 810.
                int reqHeight = Math.round((1.0f * bmOptions.outHeight * reqWidth) / bmOptions.outWidth);

                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    log.toDebug(String.format("exifOrientation =  %d", orientation));

                    int angle;
                    // Mirrored orientations take the angle of their rotation and a horizontal flip
                    // counts as none; only the angle decides the target size.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            angle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            angle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            angle = 270;
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        case ExifInterface.ORIENTATION_UNDEFINED:
                        default:
                            angle = 0;
                    }

                    // For quarter turns the sides are swapped at the gallery-width scale. For
                    // example, 4000 x 3000 at width 1080 becomes resize(1080, 1440).
                    if (angle % 180 != 0) {
                        reqHeight = Math.round((1.0f * bmOptions.outWidth * reqWidth) / bmOptions.outHeight);
                    }

                } catch (IOException e) {
                    // If EXIF cannot be read, the unswapped aspect height from above is kept.
                    log.toError(e);
                }

                getPicasso().load(file)
                        .resize(reqWidth, reqHeight)
                        .into(imageView, new PicassoCallback(file));

                break;

            // Videos are loaded from the file path prefixed with video:, without resizing or a
            // callback.
            case VIDEO:
                getPicasso().load("video:" + file.getAbsolutePath())
                        .into(imageView);
                break;
            default:
                break;
        }
    }

    /**
     * Destroying the old cache first makes buildDrawingCache capture the current drawable and zoom
     * rather than an earlier snapshot; the returned bitmap is owned by the view's drawing cache.
     */
    public Bitmap toBitmap() {
        imageView.destroyDrawingCache();
        imageView.setDrawingCacheEnabled(true);
        imageView.buildDrawingCache();
        return imageView.getDrawingCache();
    }

    private void showDownloadButton() {
        downloadView.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(item.previewServerRelativePath)) {
            listener.showThumbnail(item, thumbnail);
        }
    }

    /**
     * Decodes the full-size file and turns it upright by its EXIF angle, so unlike toBitmap the
     * result ignores on-screen zoom and preview size; mirrored orientations are rotated only, not
     * flipped.
     */
    public Bitmap toOriginalBitmap() {
        File file = Gallery.consumer.getFileFor(item);

        int angle = 0;

        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    angle = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    angle = 0;
            }

        } catch (IOException e) {
            // With unreadable EXIF the angle stays 0 and the bitmap is returned as stored.
            log.toError(e);
        }

        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (angle != 0) {
            Bitmap backup = bmp;

            Matrix matrix = new Matrix();
            matrix.setRotate(angle);

            // The rotation matrix yields a new bitmap whose sides are exchanged for 90 and 270,
            // with filtering smoothing the turned pixels; the source is recycled afterwards to
            // free its pixels.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            backup.recycle();
        }

        return bmp;
    }

    /**
     * Reload preview and resources of item
     */
    public void reload() {
        showPreview(true);
    }

    @Override
    public void onClick(View v) {
        if(listener != null){
            listener.onDownloadClick(item);
        }
    }

    /**
     * Used only by photo loads: success needs no action and failures are just logged.
     */
    private static class PicassoCallback implements Callback {

        private final File file;

        public PicassoCallback(File file) {
            this.file = file;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(Exception e) {
            log.toError(e);
        }
    }
}
