/*
 * Contract for loading previews into an ImageView, from either a URL or a local file, through a
 * Picasso instance tied to a server. Some overloads add a drawable shown while loading and on
 * error. The interface also exposes that per-server Picasso instance.
 */
package com.lanberix.streamline.core.helper;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public interface PreviewHelper {
    void showPreview(String server, ImageView previewContainer, String absoluteURL);

    void showPreview(String server, ImageView previewContainer, String absoluteURL, Drawable defaultPreview);
    void showPreview(String server, ImageView mPreviewContainer, File file);

    void showPreview(String server, ImageView mPreviewContainer, File file, Drawable defaultPreview);
    /**
     * In PreviewHelperImpl this boolean switches fit() on or off.
     */
    void showPreview(String server, ImageView previewContainer, String absoluteURL, boolean centerCrop);

    Picasso getPicassoInstance(String server);
}
