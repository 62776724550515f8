/*
 * Keeps the gallery's working list of items and connects the view with the static
 * Gallery.consumer, which saves edits, downloads files, resolves local files and shows errors.
 * onViewCreated must run first: it reads settings and items from the launching intent or a saved
 * bundle, and it fixes the baseline list that separates original items from ones added in this
 * session. Captures, edits and deletions change items and the deleted list. saveState writes both
 * back with the baseline, and onToolbarDoneClick returns them as the activity result. Photo
 * encoding, edit saving and download start run on a two-thread pool, so items is changed from
 * those threads as well as from the caller's thread.
 */
package com.lanberix.gallery.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.Mode;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.gallery.view.GalleryView;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.download.Download;
import com.otaliastudios.cameraview.CameraUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryPresenterImpl implements GalleryPresenter {

    /**
     * Bundle key for the baseline list. saveState writes it so that a recreated screen keeps the
     * same baseline and does not adopt the current items as its baseline.
     */
    static final String KEY_INITIAL_ITEMS = "initial_items";
    static final Logger log = LoggerFactory.getLogger(GalleryPresenterImpl.class);

    GalleryView view;
    /**
     * Two worker threads. onPictureTaken, onItemEdited and downloadFromServer submit tasks to it.
     */
    ExecutorService tasksExecutor;

    /**
     * Working list shown by the view. The positions the view passes in are indexes into this list.
     */
    ArrayList<GalleryItem> items;
    /**
     * Items present when the screen first opened. Deleting one of these adds it to deleted, and
     * canDelete and canPaint use membership here so that the can_delete and can_edit flags do not
     * apply to items added in this session.
     */
    ArrayList<GalleryItem> initialItems;
    /**
     * Original items removed in this session, returned to the caller and passed to
     * consumer.onItemsDelete. Items added in this session and then deleted never enter it.
     */
    ArrayList<GalleryItem> deleted;
    String server;
    String tempFileNamePrefix;
    Mode mode;
    /**
     * Maximum number of items. It is Integer.MAX_VALUE when the bundle has no items_limit.
     */
    int itemsLimit;

    /**
     * Defaults that stay in force until onViewCreated reads the can_* flags.
     */
    boolean canDelete = true;
    boolean canEdit = true;
    boolean canCreate = true;

    private SimpleDateFormat fileNameFormat;

    /**
     * Only the view, pool, deleted list and formatter are set here. The other fields stay null
     * until onViewCreated runs.
     */
    public GalleryPresenterImpl(GalleryView view) {
        this.view = view;
        this.tasksExecutor = Executors.newFixedThreadPool(2);
        this.deleted = new ArrayList<>(2);
        // Locale.UK keeps the digits in file names independent of the device locale. With
        // one-second resolution, two captures in the same second get the same timestamp.
        this.fileNameFormat =
                new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss", Locale.UK);
        // createTempMediaFile sets the zone again before each use, so a later change of the
        // default zone is picked up there.
        this.fileNameFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        Bundle data;
        // saveState copies the intent extras into the saved bundle, so the same keys can be read
        // from either source.
        if (savedInstanceState == null) {
            data = view.getIntent().getExtras();
        } else {
            data = savedInstanceState;
        }

        server = data.getString("server");
        tempFileNamePrefix = data.getString("file_name_prefix");
        // mode is stored as its ordinal. A missing key gives 0, the first constant, and an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        mode = Mode.values()[data.getInt("mode")];
        itemsLimit = data.getInt("items_limit", Integer.MAX_VALUE);

        view.setMode(mode);
        view.asSignature(data.getBoolean("signature", false));

        canCreate = data.getBoolean("can_create", true);
        canDelete = data.getBoolean("can_delete", true);
        canEdit = data.getBoolean("can_edit", true);

        view.initViews(mode);

        items = data.getParcelableArrayList("gallery_items");
        // A missing list becomes an empty one, so later code can rely on items being non-null.
        if (items == null) items = new ArrayList<>(5);

        // Callers, and saveState after recreation, may supply the baseline explicitly. Otherwise
        // the items present now become the baseline for change detection and permission checks.
        if (data.containsKey(KEY_INITIAL_ITEMS)) {
            initialItems = data.getParcelableArrayList(KEY_INITIAL_ITEMS);
        } else {
            initialItems = new ArrayList<>(items);
        }

        // Without this key, the empty list created in the constructor stays in use.
        if (data.containsKey("deleted_gallery_items")) {
            deleted = data.getParcelableArrayList("deleted_gallery_items");
        }

        // An empty gallery that allows creation opens capture straight away. Otherwise the items
        // are shown from start_position and the add button is shown or hidden according to the
        // limit.
        if (items.isEmpty() && canCreate) {
            view.startMakeNewMedia(mode);
        } else {
            int startPosition = data.getInt("start_position", 0);
            view.showItems(items, startPosition);
            checkItemsLimit();
        }

        // The listener matches a finished download to the first item whose file name equals the
        // last path segment of the destination, stores the local path on that item and refreshes
        // it.
        if (Gallery.consumer != null) {
            Gallery.consumer.setDownloadListener(new Gallery.DownloadListener() {
                @Override
                public void onCompleted(Download d) {
                    for (GalleryItem item : items) {
                        if (item.getFileName().equals(getFileName(d))) {
                            item.localAbsolutePath = d.getDestination().getAbsolutePath();
                            view.reload(item);
                            view.hideToolbarProgress();
                            break;
                        }
                    }
                }

                private String getFileName(Download d) {
                    String fullPath = d.getDestination().getAbsolutePath();
                    // lastIndexOf returns -1 when there is no slash, so +1 gives 0 and the whole
                    // path is the name. For example, "/a/b/c.jpg" gives index 5 and the name
                    // "c.jpg".
                    int index = fullPath.lastIndexOf("/") + 1;
                    return fullPath.substring(index);
                }

                @Override
                public void onError(String description) {
                    view.hideToolbarProgress();
                    Gallery.consumer.showError(description);
                }

                @Override
                public void onStop() {
                    view.hideToolbarProgress();
                }
            });
        }
    }

    /**
     * Hides the add button once the count reaches the limit, for example 3 items with a limit of
     * 3. Below the limit the button is shown again only if creation is allowed.
     */
    void checkItemsLimit() {
        if (items.size() >= itemsLimit) {
            view.hideFAB();
        } else if (canCreate) {
            view.showFABIfHidden();
        }
    }

    @Override
    public void onToolbarDoneClick() {
        log.toInfo("Toolbar done btn click");

        // The result carries the current list and the deleted originals. The consumer is told of
        // the deletions after the finish request.
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("gallery_items", items);
        intent.putParcelableArrayListExtra("deleted_gallery_items", deleted);
        view.finish(Activity.RESULT_OK, intent);
        if (Gallery.consumer != null)
            Gallery.consumer.onItemsDelete(deleted);
    }

    @Override
    public void onButtonDeleteClick() {
        final int position = view.getCurrentItem();
        log.toInfo(String.format("Gallery: delete btn click on position %d", position));
        final GalleryItem item = items.get(position);
        // indexOf gives the first position of an equal item. It is recorded so that undo can put
        // the item back there.
        final int indexOf = items.indexOf(item);

        // Only baseline items are recorded as deleted; an item captured in this session simply
        // disappears.
        if (initialItems.contains(item)) {
            deleted.add(item);
        }

        items.remove(item);
        view.removeItem(position);
        checkItemsLimit();

        view.showSnackbar("Media is deleted", "undo", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap after the snackbar has gone is ignored.
                if (!view.isSnackbarShown()) return;

                // Undo is refused when the list has filled up to the limit since the delete, for
                // example through a new capture. The item then stays deleted.
                if (items.size() < itemsLimit) {
                    log.toInfo(String.format("Undo delete btn click, put back to %d", indexOf));
                    items.add(indexOf, item);
                    view.addNewItem(indexOf, item);
                    // Removing an item that was never added to deleted has no effect.
                    deleted.remove(item);
                    checkItemsLimit();
                } else {
                    if (Gallery.consumer != null) {
                        Gallery.consumer.showError("Limit exceeded");
                    }
                }
            }
        });
    }

    @Override
    public void saveState(Bundle outState) {
        // The intent extras go in first so that settings such as mode, prefix and limits survive
        // recreation. The list keys written below replace any lists the extras contained.
        Intent intent = view.getIntent();
        if (intent != null && intent.getExtras() != null)
            outState.putAll(intent.getExtras());

        // items is null before onViewCreated, so the lists are written only after it has run.
        if (items != null) {
            outState.putParcelableArrayList("gallery_items", items);
            outState.putParcelableArrayList(KEY_INITIAL_ITEMS, initialItems);
        }

        outState.putParcelableArrayList("deleted_gallery_items", deleted);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onPictureTaken(final byte[] jpeg) {
        // The camera library decodes the JPEG and calls back with the bitmap. Writing the file,
        // adding the item and updating the view then run on a pool thread.
        CameraUtils.decodeBitmap(jpeg, new CameraUtils.BitmapCallback() {
            @Override
            public void onBitmapReady(final Bitmap bitmap) {
                tasksExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File file = createTempMediaFile();
                            FileOutputStream fos = new FileOutputStream(file);
                            // Re-encodes at JPEG quality 95 of 100.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                            GalleryItem item = new GalleryItem(mode, server, "", file.getAbsolutePath());
                            items.add(item);
                            view.addNewItem(item);
                            view.hideToolbarProgress();
                            view.restoreViewsDefaultState();
                            checkItemsLimit();
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            log.toError(e);
                            if (Gallery.consumer != null) {
                                Gallery.consumer.showError(e.getMessage());
                            }
                        } finally {
                            // Progress is hidden whether or not saving worked.
                            view.hideToolbarProgress();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemEdited(final Bitmap edited, final int position) {
        view.showToolbarProgress();
        tasksExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    // A position at or past the end means a new image rather than an edit of an
                    // existing item. For example, position 3 with 3 items adds a fourth item.
                    boolean editExistedItem = items.size() > position;

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    edited.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                    byte[] data = bos.toByteArray();

                    GalleryItem item = null;
                    if (editExistedItem)
                        item = items.get(position);

                    // Only a new image gets a fresh temp file. For an existing item the consumer
                    // receives the item and a null target.
                    File out = editExistedItem ? null : createTempMediaFile();

                    File file = null;
                    if (Gallery.consumer != null)
                        file = Gallery.consumer.saveItemEdition(item, data, out);

                    // If no file comes back, or there is no consumer, the item list is left
                    // unchanged and only the progress ends.
                    if (file == null) {
                        view.hideToolbarProgress();
                        return;
                    }

                    // The edited flag makes canNavigateBack treat the session as changed.
                    if (editExistedItem) {
                        items.get(position).edited = true;
                        items.get(position).localAbsolutePath = file.getAbsolutePath();
                        view.reload(position);
                    } else {
                        GalleryItem newItem = new GalleryItem(mode, server, "", file.getAbsolutePath());
                        items.add(newItem);
                        view.addNewItem(newItem);
                    }

                    checkItemsLimit();
                } catch (Exception e) {
                    log.toError(e);
                    if (Gallery.consumer != null) {
                        Gallery.consumer.showError(e.getMessage());
                    }
                }

                // Reached after success or after a caught exception. The early return above hides
                // the progress itself.
                view.hideToolbarProgress();
            }
        });
    }

    @Override
    public boolean hasItems() {
        // Relies on onViewCreated having set items.
        return !items.isEmpty();
    }

    @Override
    public void onVideoTaken(File file) {
        // Wraps the already recorded file in a new item; unlike onPictureTaken, no encoding
        // happens here.
        GalleryItem item = new GalleryItem(mode, server, "", file.getAbsolutePath());
        items.add(item);
        view.addNewItem(item);
        view.hideToolbarProgress();
        view.restoreViewsDefaultState();
        checkItemsLimit();
    }

    @Override
    public File makeTempFileForVideo() {
        // Returns null when the file cannot be created, after logging and reporting the error.
        try {
            return createTempMediaFile();
        } catch (IOException e) {
            log.toError(e);
            if (Gallery.consumer != null) {
                Gallery.consumer.showError(e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void onDownloadClick(GalleryItem item) {
        log.toInfo(String.format("Download btn click for %s", item.serverRelativePath));
        if (Gallery.consumer != null && !Gallery.consumer.isInternetAvailable()) {
            Gallery.consumer.showError("Please go online to start downloading");
        } else if (!TextUtils.isEmpty(item.serverRelativePath)) {
            downloadFromServer(item);
        }
    }

    @Override
    public void onRestoredDefaultViews() {
        checkItemsLimit();
    }

    @Override
    public boolean canDelete(int position) {
        // The empty check covers only the empty list; any other position must be a valid index.
        if (items.isEmpty()) return false;
        GalleryItem item = items.get(position);
        // Read-only items are never deletable. Otherwise the can_delete flag restricts only
        // baseline items, so items added in this session can always be removed.
        return !item.readonly && (canDelete || !initialItems.contains(item));
    }

    @Override
    public boolean canPaint(int position) {
        if (items.isEmpty()) return false;
        GalleryItem item = items.get(position);

        // Only photo items with a local path can be painted. When a consumer exists, the file it
        // resolves must also exist.
        if (item.mode != Mode.PHOTO) return false;

        if (item.readonly) return false;

        if (TextUtils.isEmpty(item.localAbsolutePath)) return false;

        if (Gallery.consumer != null) {
            File file = Gallery.consumer.getFileFor(item);
            if (!file.exists()) return false;
        }

        // As with deletion, can_edit restricts only baseline items.
        return canEdit || !initialItems.contains(item);
    }

    @Override
    public boolean canCreate() {
        return canCreate;
    }

    @Override
    public boolean canCrop(int position) {
        // Cropping follows exactly the rules for painting.
        return canPaint(position);
    }

    @Override
    public boolean canPlay(int position) {
        if (items.isEmpty()) return false;
        GalleryItem item = items.get(position);

        // Unlike painting, playback ignores readonly and the can_edit flag.
        if (item.mode != Mode.VIDEO) return false;

        if (TextUtils.isEmpty(item.localAbsolutePath)) return false;

        if (Gallery.consumer != null) {
            File file = Gallery.consumer.getFileFor(item);
            if (!file.exists()) return false;
        }
        return true;
    }

    @Override
    public boolean canNavigateBack() {

        boolean currentListContainsEdition = false;
        for (GalleryItem item : items) {
            if (item.edited) {
                currentListContainsEdition = true;
                break;
            }
        }

        // The session counts as unchanged only if nothing was deleted, no item was edited, and the
        // list has the same size and members as the baseline. Order is not compared, so the
        // baseline items in a different order still count as unchanged.
        boolean nothingChanged = deleted.isEmpty() && !currentListContainsEdition
                && initialItems.size() == items.size()
                && initialItems.containsAll(items);

        if (nothingChanged) return true;

        // When something has changed, a confirmation dialog is shown and false is returned.
        // Leaving then happens only through view.navigateBack from the CLOSE button.
        new AlertDialog.Builder(view.getContext())
                .setTitle("Some updates will be lost. Are you sure?")
                .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        view.navigateBack();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();

        return false;
    }

    @Override
    public void play(int position) {
        GalleryItem item = items.get(position);
        // Nothing happens without a consumer or a local path, or when the resolved file is
        // missing.
        if (Gallery.consumer != null && !TextUtils.isEmpty(item.localAbsolutePath)) {
            File file = Gallery.consumer.getFileFor(item);
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Gallery.consumer.uriFromFile(view.getContext(), file), "video/*");
                // The read grant on the URI lets the external player open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                PackageManager packageManager = view.getContext().getPackageManager();
                // Checks that some app handles video before starting it, so startActivity does not
                // throw ActivityNotFoundException.
                if (intent.resolveActivity(packageManager) != null) {
                    view.getContext().startActivity(intent);
                } else {
                    Gallery.consumer.showError("No app available to handle action");
                }
            }
        }
    }

    private void downloadFromServer(final GalleryItem item) {
        tasksExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Progress is shown from the pool thread before the consumer starts the download.
                // The listener set in onViewCreated hides it when the download ends.
                view.showToolbarProgress();
                if (Gallery.consumer != null) {
                    Gallery.consumer.download(item);
                }
            }
        });
    }

    File createTempMediaFile() throws IOException {
        // The mode field, not the item, picks the suffix: .jpg for PHOTO and .mp4 for any other
        // mode.
        String fileSuffix = mode == Mode.PHOTO ? ".jpg" : ".mp4";
        final String FORMAT_MEDIA_FILE_NAME_WITH_OUT_PREFIX = "%s%s";
        final String FORMAT_MEDIA_FILE_NAME = "%s%s%s";

        fileNameFormat.setTimeZone(TimeZone.getDefault());
        // consumer must be non-null here, because it supplies both the date and the media folder.
        String fileTimeStamp = fileNameFormat.format(Gallery.consumer.getCurrentDate());

        String mediaFileName;
        // For example, the prefix "job_" gives "job_MM-dd-yyyy_HH-mm-ss.jpg". Without a prefix the
        // name is just the timestamp and the suffix.
        if (TextUtils.isEmpty(tempFileNamePrefix)) {
            mediaFileName = String.format(FORMAT_MEDIA_FILE_NAME_WITH_OUT_PREFIX, fileTimeStamp, fileSuffix);
        } else {
            mediaFileName = String.format(FORMAT_MEDIA_FILE_NAME, tempFileNamePrefix, fileTimeStamp, fileSuffix);
        }

        File mediaFolder = Gallery.consumer.getMediaFolder();
        // If the folder still cannot be made, createNewFile throws IOException to the caller.
        mediaFolder.mkdirs();
        File file = new File(mediaFolder, mediaFileName);
        log.toTrace(String.format("Try create gallery file: %s", mediaFileName));
        // A name already taken, as by a capture earlier in the same second, gets a counter before
        // the suffix, e.g. "job_MM-dd-yyyy_HH-mm-ss_1.jpg", so no capture reuses another's file.
        for (int i = 1; !file.createNewFile(); i++) {
            // Each retry strips the suffix from the first name, not from the last candidate, so
            // counters do not pile up: "_1" is followed by "_2" and never by "_1_2".
            file = new File(mediaFolder, String.format(FORMAT_MEDIA_FILE_NAME,
                    mediaFileName.substring(0, mediaFileName.length() - fileSuffix.length()), "_" + i, fileSuffix));
        }

        log.toTrace(String.format("Gallery file created: %s", file.getName()));
        return file;
    }
}
