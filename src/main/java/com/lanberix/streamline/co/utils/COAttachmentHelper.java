/*
 * Resolves custom-object attachments to local files, server URLs, image previews, download
 * requests and gallery descriptors. Local lookups check the ORIGINAL storage first and fall back
 * to COMPRESSED_MEDIA. Server URLs join the server and its configured additional path with the
 * attachment path, which gets the "co_attach_path" config value as a prefix. Most collaborators
 * are fetched from DependencyInjector on each call. The preview helper is the exception: an
 * instance gets it once in its constructor and keeps it with the server it was built for.
 * showPreview is the only instance entry point, and every other public method is static.
 */
package com.lanberix.streamline.co.utils;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.gallery.Mode;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.core.controller.MediaFileDescriptorProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MediaFileDescriptorProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.download.DownloadRequest;
import com.lanberix.streamline.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class COAttachmentHelper {
    public static final Logger log = LoggerFactory.getLogger(COAttachmentHelper.class);
    private PreviewHelper previewHelper;
    private String server;

    public COAttachmentHelper(String server){
        this.server = server;
        this.previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);
    }

    /**
     * True when the attachment's file exists in ORIGINAL or COMPRESSED_MEDIA storage. Because of
     * short-circuit evaluation, the compressed check runs only when no original copy is found.
     */
    public static boolean localFileExists(CustomAttachment attachment) {
        StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        String filenameFromPath = attachment.getFileName();

        return storageManager.fileExists(filenameFromPath, StorageManager.FileType.ORIGINAL) ||
                storageManager.fileExists(filenameFromPath, StorageManager.FileType.COMPRESSED_MEDIA);
    }

    /**
     * Prefers the original copy over the compressed one and returns null when neither exists, so
     * callers must handle null or call localFileExists first.
     */
    public static File getLocalFile(CustomAttachment attachment) {
        File localFile = null;
        String filenameFromPath = attachment.getFileName();
        StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);

        if (storageManager.fileExists(filenameFromPath, StorageManager.FileType.ORIGINAL)) {
            localFile = storageManager.getFile(filenameFromPath, StorageManager.FileType.ORIGINAL);
        } else if (storageManager.fileExists(filenameFromPath, StorageManager.FileType.COMPRESSED_MEDIA)) {
            localFile = storageManager.getFile(filenameFromPath, StorageManager.FileType.COMPRESSED_MEDIA);
        }

        return localFile;
    }

    public void showPreview(String server, CustomAttachment attachment, ImageView preview, Drawable defaultPreviewImage) {
        // Sets the default drawable first, so the view shows it while a preview loads, and keeps
        // it when there is neither a local file nor a thumbnail path.
        preview.setImageDrawable(defaultPreviewImage);
        // A local file takes priority over the server thumbnail, and the thumbnail is tried only
        // when its path is non-empty.
        if (localFileExists(attachment)) {
            showPreviewFromFile(attachment, preview, defaultPreviewImage);
        } else if (!TextUtils.isEmpty(attachment.thumb)) {
            showPreviewFromServer(server, attachment, preview, defaultPreviewImage);
        }
    }

    private void showPreviewFromFile(CustomAttachment attachment, ImageView preview, Drawable defaultPreviewImage) {
        File f = getLocalFile(attachment);
        // Passes the server stored by the constructor, not a server argument.
        previewHelper.showPreview(server, preview, f, defaultPreviewImage);
    }

    private void showPreviewFromServer(String server, CustomAttachment attachment, ImageView preview, Drawable defaultPreviewImage) {
        try {
            // Example: server "srvA" with additional path "/api/" becomes "srvA/api"; config path
            // "files" with thumb "a.png" becomes "/files/a.png"; NetworkHelper.makeUrl then joins
            // the two parts.
            String url = NetworkHelper.makeUrl(getFullPath(server), makeRelativeUrlToFile(attachment.thumb));
            // Building a URL object only validates the string. A malformed result goes to the
            // catch block, which logs the error and restores the default image.
            URL thumbnailUrl = new URL(url);
            previewHelper.showPreview(server, preview, thumbnailUrl.toString(), defaultPreviewImage);
        } catch (MalformedURLException e) {
            log.toError(e);
            preview.setImageDrawable(defaultPreviewImage);
        }
    }

    private static String getFullPath(String server) {
        String additionalPath = DependencyInjector.getInstance(MultiServerProviderImpl.class).getAdditionalPath(server);
        // The "/$" pattern strips a single trailing slash from the joined string, so "srvA" plus
        // "/api/" gives "srvA/api", which keeps the join with the relative path from doubling a
        // slash there.
        return String.format("%s%s", server, additionalPath).replaceAll("/$", "");
    }

    public static void startDownloadFile(String server, CustomAttachment customAttachment, CustomObject customObject) {
        StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        // Downloads use serverRelativePath, not the thumbnail path, and pass through the same
        // prefixing and joining as previews.
        String url = NetworkHelper.makeUrl(getFullPath(server), makeRelativeUrlToFile(customAttachment.serverRelativePath));
        UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
        // The local target is named after the last segment of the server path and resolved through
        // storageManager.getFile; the object's name goes into the request's description text.
        String filename = StringUtils.getFileNameFromPath(customAttachment.serverRelativePath);
        useCaseProvider.getDownloader().enqueue(new DownloadRequest(server, url,
                filename, String.format("Object: %s", customObject.getName()),
                storageManager.getFile(filename), true, true));
    }

    /**
     * Returns the path unchanged when "co_attach_path" is empty. Otherwise it builds
     * "/prefix/path" and collapses doubled slashes. Example: prefix "files" and "/a/b.png" give
     * "/files//a/b.png", which becomes "/files/a/b.png".
     */
    public static String makeRelativeUrlToFile(String serverRelativePath) {
        String path = DependencyInjector.getInstance(ConfigProviderImpl.class).getStringBy("co_attach_path");
        if (TextUtils.isEmpty(path)) {
            return serverRelativePath;
        }
        return String.format("/%s/%s", path, serverRelativePath).replace("//", "/");
    }

    public static MediaFileDescriptor toMediaFileDescriptor(String server, CustomAttachment attachment) {
        MediaFileDescriptor descriptor;
        String fileNameFromPath = attachment.getFileName();
        StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        MediaFileDescriptorProvider provider = DependencyInjector.getInstance(MediaFileDescriptorProviderImpl.class);
        // Local availability is judged only by the ORIGINAL copy; a compressed-only file counts as
        // unavailable until the copy below succeeds.
        boolean notAvailableLocally = !storageManager.fileExists(fileNameFromPath, StorageManager.FileType.ORIGINAL);

        // When only a compressed copy exists, it is copied into a new original file so the
        // descriptor can report the file as local. On an I/O error or lack of free space, the
        // partly written original is deleted and the flag stays true.
        if (notAvailableLocally &&
                storageManager.fileExists(fileNameFromPath, StorageManager.FileType.COMPRESSED_MEDIA)) {
            try {
                storageManager.createFile(fileNameFromPath);
                File compressedImageFile = storageManager.getFile(fileNameFromPath, StorageManager.FileType.COMPRESSED_MEDIA);
                File originalImage = storageManager.getFile(fileNameFromPath);
                storageManager.copy(compressedImageFile, originalImage);
                notAvailableLocally = false;
            } catch (IOException | StorageManager.NotEnoughFreeSpaceException e) {
                log.toError(e);
                storageManager.getFile(fileNameFromPath).delete();
            }
        }
        // Passes the not-available flag, its negation, and whether the attachment status equals
        // SYNC.
        descriptor = provider.getMediaFileDescriptor(fileNameFromPath, notAvailableLocally, !notAvailableLocally,
                attachment.status == AttachmentStatuses.SYNC);
        String urlToFile = makeRelativeUrlToFile(attachment.serverRelativePath);
        descriptor.setUrl(server, urlToFile);
        // A preview URL is set only when the attachment has a thumbnail path; otherwise the
        // descriptor keeps whatever the provider gave it.
        if (!TextUtils.isEmpty(attachment.thumb)) {
            descriptor.setPreviewUrl(server, makeRelativeUrlToFile(attachment.thumb));
        }
        return descriptor;
    }

    /**
     * Goes through toMediaFileDescriptor, so it can copy a compressed file into ORIGINAL storage
     * as a side effect.
     */
    public static GalleryItem toGalleryItem(Mode mode, String server, CustomAttachment attachment) {
        MediaFileDescriptor descriptor = toMediaFileDescriptor(server, attachment);
        return descriptor.toGalleryItem(mode);
    }

}
