/*
 * Answers the gallery module's callbacks using app singletons fetched from DependencyInjector at
 * construction. It handles dialogs, errors, dates, storage paths, thumbnails, downloads, deletions
 * and saving edited images. Deletions run on a two-thread pool. Downloads are queued on the
 * use-case downloader, and their completion returns through the event bus to the listener given to
 * setDownloadListener. setFragmentManager attaches the permission dialog helper and so precedes
 * the dialog calls. Saving an edit stops any unfinished upload of that file and replaces its
 * stored copies.
 */
package com.lanberix.streamline.ui;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.gallery.view.GalleryActivity;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.download.DownloadRequest;
import com.lanberix.streamline.events.DownloadCompletedEvent;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.Connectivity;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Should be set for the Gallery container. 
 * See {@link Gallery}
 */
public final class GalleryConsumer implements Gallery.Consumer, LanberixEventSubscriber {

    private static final Logger log = LoggerFactory.getLogger(GalleryConsumer.class);

    private final Context context;
    private final ToastProvider toastProvider;
    private final L10NProvider l10n;
    private final DeviceManager deviceManager;
    /**
     * Package-private and non-final, unlike most fields, so code in this package can replace this
     * manager and networkManager below.
     */
    StorageManager storageManager;
    private final UserProvider userProvider;
    NetworkManager networkManager;
    private final MultiServerProvider multiServerProvider;
    private final ExecutorService executor;
    private final PermissionDialogHelper permissionDialogHelper;
    /**
     * Null until setDownloadListener is called; while null, download refusals and completions are
     * dropped.
     */
    private Gallery.DownloadListener galleryListener;
    private final LanberixEventBus eventBus;

    public GalleryConsumer(Context context) {
        this.context = context;
        toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        // The two threads serve the deletion tasks from onItemsDelete; submitted tasks are never
        // awaited.
        executor = Executors.newFixedThreadPool(2);
        permissionDialogHelper = new PermissionDialogHelper();
    }

    @Override
    public void setFragmentManager(FragmentManager fragmentManager) {
        // Binds the helper to the constructor's context and this fragment manager; the dialog
        // methods below go through that binding.
        permissionDialogHelper.onAttach(this.context, fragmentManager);
    }

    @Override
    public void showRequiredPermissionDialog(int messageId, Gallery.DialogListener listener) {
        permissionDialogHelper.showRequiredPermissionDialog(
                messageId,
                () -> {
                    if (listener != null) {
                        listener.onOk();
                    }
                },
                () -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
    }

    @Override
    public void showAllowPermissionInSettingsDialog(Context context, int messageId, Gallery.DialogOnCancelListener cancelListener) {
        // Only the cancel path is forwarded to the gallery.
        permissionDialogHelper.showAllowPermissionInSettingsDialog(messageId, () -> {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        });
    }

    @Override
    public void showError(String error) {
        toastProvider.showError(error);
    }

    @Override
    public void showError(int titleId, int messageId) {
        toastProvider.showError(titleId, messageId);
    }

    @Override
    public Date getCurrentDate() {
        // Same date source the widget uses for its update time.
        return deviceManager.getCurrentRealDate();
    }

    @Override
    public File getMediaFolder() {
        return storageManager.getMediaFolder();
    }

    @Override
    public void onGalleryShow(GalleryActivity galleryActivity) {
        log.toTrace(String.format("Put to FragmentActivity dependency %s", galleryActivity));
        // Registers the gallery activity and its fragment manager as singletons, so later injector
        // lookups for these types resolve to this screen.
        DependencyInjector.putSingleton(FragmentActivity.class, galleryActivity);
        DependencyInjector.putSingleton(FragmentManager.class, galleryActivity.getSupportFragmentManager());
    }

    @Override
    public void onItemsDelete(final List<GalleryItem> items) {
        // Runs off the calling thread and reads the list there, so the caller must not change the
        // list after passing it; results are not reported back.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                for (GalleryItem item : items) {
                    storageManager.deleteFile(item.getFileName());
                }
            }
        });
    }

    @Override
    public boolean canDownload() {
        // The feature flag is checked before the network type; a disallowed feature returns false
        // without the network check.
        boolean featureAllowed = userProvider.isFeatureAllowed(Feature.DOWNLOAD_MEDIA);
        if (!featureAllowed) return false;

        boolean connectionAllowed = Connectivity.isCurrentConnectionAllowedForFileTransfer(context);
        return connectionAllowed ? true : false;
    }

    @Override
    public String getCannotDownloadError() {
        // Uses the same order as canDownload and returns an empty string when downloading is
        // allowed.
        boolean featureAllowed = userProvider.isFeatureAllowed(Feature.DOWNLOAD_MEDIA);
        if (!featureAllowed) {
            return l10n.getStringFor(R.string.error_media_download_is_not_available);
        }

        boolean connectionAllowed = Connectivity.isCurrentConnectionAllowedForFileTransfer(context);
        if (!connectionAllowed) {
            return l10n.getStringFor(R.string.file_downloading_restricted_by_network_type);
        }
        return "";
    }

    @Override
    public void download(GalleryItem item) {
        // Checks only the network type, not the feature flag, and reports a refusal through the
        // listener when one is set.
        if (!Connectivity.isCurrentConnectionAllowedForFileTransfer(context)) {
            if (galleryListener != null) {
                galleryListener.onError(l10n.getStringFor(R.string.file_downloading_restricted_by_network_type));
            }
            return;
        }

        // The server and its additional path are joined without a trailing slash, then combined
        // with the item's relative path.
        String additionalPath = getServer(item);
        String url = NetworkHelper.makeUrl(additionalPath, item.serverRelativePath);
        UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
        String fileName = StringUtils.getFileNameFromPath(item.serverRelativePath);
        // The destination is the ORIGINAL-type file under the name taken from serverRelativePath,
        // which is where getFileFor looks first.
        useCaseProvider.getDownloader().enqueue(new DownloadRequest(item.server, url, fileName, "Streamline gallery item", storageManager.getFile(fileName, StorageManager.FileType.ORIGINAL), true, true));
    }

    @Override
    public void showThumbnail(GalleryItem item, ImageView thumbnailContainer) {
        try {
            // getServer's result, which may include the additional path, goes into the host slot.
            // The URL string is then protocol, "://", that value and the preview path joined in
            // order.
            final URL url = new URL(NetworkHelper.getProtocol(item.server), getServer(item), item.previewServerRelativePath);

            PreviewHelper previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);

            previewHelper.showPreview(item.server, thumbnailContainer, url.toString(), false);

        } catch (MalformedURLException e) {
            // On a malformed URL the error is logged and the container is left untouched.
            log.toError(e);
        }
    }

    private String getServer(GalleryItem item) {
        String additionalPath = multiServerProvider.getAdditionalPath(item.server);
        // Only one trailing slash is removed; for example server "srv" with additional path
        // "/media/" gives "srv/media".
        return String.format("%s%s", item.server, additionalPath).replaceAll("/$", "");
    }

    @Override
    public boolean isInternetAvailable() {
        return networkManager.isInternetAvailable();
    }

    @Override
    public Picasso getPicassoInstance(GalleryItem item) {
        PreviewHelperImpl previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);
        // The Picasso instance is chosen per server by the preview helper.
        return previewHelper.getPicassoInstance(item.server);
    }

    @Override
    public Uri uriFromFile(Context context, File file) {
        return FileHelper.uriFromFile(context, file);
    }

    @Override
    public File getFileFor(GalleryItem item) {
        String fileName = item.getFileName();
        // Fetched from the injector here rather than taken from the field.
        StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        // ORIGINAL is preferred, then COMPRESSED_MEDIA. Otherwise the item's local path is
        // returned without checking that it exists.
        if (storageManager.fileExists(fileName, StorageManager.FileType.ORIGINAL)) {
            return storageManager.getFile(fileName, StorageManager.FileType.ORIGINAL);
        }
        if (storageManager.fileExists(fileName, StorageManager.FileType.COMPRESSED_MEDIA)) {
            return storageManager.getFile(fileName, StorageManager.FileType.COMPRESSED_MEDIA);
        }
        return new File(item.localAbsolutePath);
    }

    @Override
    public File saveItemEdition(GalleryItem galleryItem, byte[] editedImageBytes, File fallbackFile) {
        // Stays null only if an exception is thrown before a target is chosen. A failed write
        // still returns the chosen file.
        File file = null;
        try {
            if (galleryItem != null) {

                String itemFileName = galleryItem.getFileName();

                // Stops an unfinished upload of this name so it cannot keep sending the old
                // content while the file is replaced.
                if (alreadyUploading(itemFileName)) {
                    log.toTrace(String.format("Cancel current upload before save edition %s", itemFileName));
                    cancelCurrentUploading(itemFileName);
                }

                // Both stored copies are removed so getFileFor resolves to the new ORIGINAL and
                // not to an older compressed copy.
                storageManager.deleteFile(itemFileName, StorageManager.FileType.COMPRESSED_MEDIA);
                storageManager.deleteFile(itemFileName, StorageManager.FileType.ORIGINAL);

                storageManager.createFile(itemFileName, StorageManager.FileType.ORIGINAL);

                file = storageManager.getFile(itemFileName, StorageManager.FileType.ORIGINAL);
            } else {
                // Without an item, the bytes go to the fallback file, with no upload cancel and no
                // deletions.
                file = fallbackFile;
            }

            // The stream is closed by try-with-resources; any failure is logged and shown as an
            // error toast.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(editedImageBytes);
                outputStream.flush();
            }
        } catch (Exception e) {
            log.toError(e);
            showError(e.getMessage());
        }
        return file;
    }

    @Override
    public void setDownloadListener(Gallery.DownloadListener galleryListener) {
        this.galleryListener = galleryListener;
        // A non-null listener subscribes to DownloadCompletedEvent; passing null unregisters,
        // which stops completion delivery.
        if (galleryListener != null) {
            eventBus.listenEvent(this, DownloadCompletedEvent.class);
        } else {
            eventBus.unregister(this);
        }
    }

    private boolean alreadyUploading(String itemFileName) {
        try {
            BinaryTransmission uploadingTransmission = networkManager.getTransmissionBy(itemFileName, Transmission.Type.UPLOAD);
            // Any state other than COMPLETED counts as uploading; lookup errors are logged and
            // treated as not uploading.
            return uploadingTransmission != null && uploadingTransmission.getState() != Transmission.State.COMPLETED;
        } catch (Exception e) {
            log.toError(e);
        }
        return false;
    }

    private void cancelCurrentUploading(String itemFileName) {
        try {
            BinaryTransmission uploadingTransmission = networkManager.getTransmissionBy(itemFileName, Transmission.Type.UPLOAD);

            if (uploadingTransmission != null && uploadingTransmission.getState() != Transmission.State.COMPLETED) {
                // stop the transmission
                uploadingTransmission.setState(Transmission.State.STOPPED);
                networkManager.deleteBinaryTransmission(uploadingTransmission.getID());
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    @Override
    public Class getSubscriberClass() {
        return GalleryConsumer.class;
    }

    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        if (galleryListener != null) {
            // The cast relies on DownloadCompletedEvent being the only event type subscribed in
            // setDownloadListener; events that arrive after the listener is cleared are ignored.
            DownloadCompletedEvent event = (DownloadCompletedEvent) lanberixEvent;
            galleryListener.onCompleted(event.download);
        }
    }
}
