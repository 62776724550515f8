/*
 * Shows photo, video or audio items in a cover-flow carousel, lets the user capture new ones
 * (camera, video recorder, microphone or a signature screen), edit, rotate and delete them, and
 * hands the final list of MediaFileDescriptor back to the caller. onCreate only shows a progress
 * dialog and posts a sticky start event, and init later injects dependencies, reads the saved
 * state or intent extras, builds the views and fills MediaAdapter. The adapter keeps a placeholder
 * item at the end, and selecting or tapping it starts the next capture. Results that arrive before
 * init are held and replayed at its end. In photo mode, going back first applies the accumulated
 * rotations on disk and only then sets the result.
 */
package com.lanberix.streamline.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.FileUtils;
import com.lanberix.common.utils.apache.IOUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.entity.ActivityResultHolder;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.download.DownloadRequest;
import com.lanberix.streamline.events.DownloadCompletedEvent;
import com.lanberix.streamline.events.MediaActivityEvent;
import com.lanberix.streamline.net.helper.ConnectionHelper;
import com.lanberix.streamline.service.StreamlineEntryPoint;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.widget.coverflow.CoverFlow;
import com.lanberix.streamline.ui.widget.coverflow.CoverFlowAdapter;
import com.lanberix.streamline.utils.Connectivity;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.StringUtils;
import com.lanberix.streamline.utils.ViewUtils;
import com.pridavan.paintandroid.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements LanberixEventSubscriber so that onEvent can mark portal items as downloaded once
 * their DownloadCompletedEvent arrives.
 */
public class MediaActivity extends StreamlineActivity implements LanberixEventSubscriber {
    /**
     * createTempMediaFile picks one of these by mode. EXTENSION_PHOTO is also the text that
     * createSmallPhoto replaces with SMALL_FILE_END to name a thumbnail.
     */
    public static final String EXTENSION_PHOTO = ".jpg";
    public static final String EXTENSION_AUDIO = ".mp3";
    public static final String EXTENSION_VIDEO = ".mp4";

    /**
     * Used both as an intent extra name and as a ConfigProvider key: createTempMediaFile reads the
     * prefix from config, and onBackPressed clears it in non-photo modes.
     */
    public static final String EXTRA_FILE_NAME_PREFIX = "file_name_prefix";
    /**
     * The same key carries the input list in the intent, the list in saved state, and the result
     * list. updateEditedFile also reads the edited file name as a string extra under this key.
     */
    public static final String EXTRA_MEDIA_SOURCE_ARRAY = "media_source_array";
    /**
     * Thumbnail names are derived from the original name, e.g. "a.jpg" becomes "a_small.jpg".
     * RotatePhotoTask uses this suffix to look in TEMPORARY storage instead of ORIGINAL.
     */
    public static final String SMALL_FILE_END = "_small.jpg";

    private static final String MIME_VIDEO = "video/*";
    private static final String MIME_PHOTO = "image/*";
    private static final String MIME_AUDIO = "audio/*";

    /**
     * Only the file name is saved. initResourcesFromBundle turns it back into a File through
     * storageManager.getFile.
     */
    private static final String KEY_TEMP_FILE_NAME = "temp_file_name";

    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_MULTI_MEDIA = "multi_media";
    private static final String EXTRA_CAN_DELETE = "can_delete";
    private static final String EXTRA_EDITABLE = "editable";
    private static final String EXTRA_VIEW_ONLY = "only_view";
    private static final String EXTRA_START_POSITION = "start_position";
    private static final String EXTRA_SIGNATURE = "signature";

    /**
     * Holds the list as first passed in, so that after a restore the delete-button rule in
     * getCoverFlowItem can still tell passed-in items from items made in this screen.
     */
    private static final String KEY_INITIAL_MEDIA_SOURCE_ARRAY = "initial_media_source_array";
    /**
     * onSaveInstanceState writes true here on every save. After a restore this stops
     * onCreateWithoutMedia from launching a capture a second time.
     */
    private static final String KEY_EXPECT_CAMERA_RESULT = "expect_result";

    /**
     * Capture requests do not use these codes: they pass FlexMediaType.getType() as the request
     * code and are handled in the default branch of handleActivityResult.
     */
    private static final int REQUEST_EDIT_FILE = 78;
    private static final int REQUEST_MAKE_SIGNATURE = 79;

    /**
     * Gives the timestamp part of new file names. The pattern is 19 characters long and its output
     * is also 19 characters, which isMediaSourceSame relies on. Locale.UK keeps the digits fixed
     * whatever the device locale.
     */
    private static final SimpleDateFormat FORMAT_FILE_NAME = new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss", Locale.UK);

    /**
     * Injected fields are filled by DependencyInjector.injectDependency in init and are null until
     * then. The only exception is eventBus, which onCreate assigns directly.
     */
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency
    protected FileHelper fileHelper;
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;
    View progressBar;
    ProgressDialog progressDialog;
    Logger log = LoggerFactory.getLogger(MediaActivity.class);
    /**
     * Holds a FlexMediaType.getType() value, or -1 when the bundle has none. Every mode switch
     * below except getCurrentModeTitle throws IllegalArgumentException on an unknown value.
     */
    protected int mode;
    protected boolean multiMedia, editable, canDelete, viewOnly, signature;
    protected boolean expectResult;
    protected int startPosition;
    /**
     * The file a capture or recording is writing into. It is set before the capture activity or
     * recorder starts and read again when the result arrives. In audio mode a non-null value means
     * a recording is running.
     */
    protected File tempMediaFile;
    protected Toolbar toolbar;
    protected LinearLayout fileInfoTable;
    protected MediaAdapter mediaAdapter;
    protected ArrayList<MediaFileDescriptor> mediaSource;
    /**
     * Snapshot of the items passed in at launch. Items not in it count as newly made, and
     * canDeleteNewMadePhotos governs their delete button instead of canDelete.
     */
    protected ArrayList<MediaFileDescriptor> initialMediaSource;
    protected CoverFlow coverFlow;
    protected int screenWidth;
    protected Drawable emptyDrawable;
    protected MediaRecorder mediaRecorder = null;
    protected boolean isAudioRecording = false;
    protected boolean canDeleteNewMadePhotos = true;
    protected UpdateSecondsRunnable secondsUpdateRunnable;
    protected Handler secondsWatcherHandler;
    protected Drawable drawableAudioStop;
    /**
     * Kept because init, not onCreate, reads the bundle. A non-null value tells init and
     * onCreateWithExistedMedia that this is a restore.
     */
    protected Bundle savedInstanceState;
    /**
     * Holds the single activity result that arrived before init ran. A second early result would
     * replace it.
     */
    private ActivityResultHolder activityResultHolder;
    private PermissionDialogHelper permissionDialogHelper;
    /**
     * False from onCreate until the end of init. While false, onActivityResult defers results
     * instead of handling them.
     */
    private boolean initialized = false;

    /**
     * Treats two file names as the same capture when their first 19 characters parse to the same
     * instant. For example, two names that share a timestamp prefix but end in different
     * extensions return true. An unparsable prefix returns false. Either name shorter than 19
     * characters makes substring throw StringIndexOutOfBoundsException.
     */
    public static boolean isMediaSourceSame(String fn1, String fn2) {
        final SimpleDateFormat format = FORMAT_FILE_NAME;
        int length = format.toPattern().length();
        String d1 = fn1.substring(0, length);
        String d2 = fn2.substring(0, length);
        try {
            return format.parse(d1).equals(format.parse(d2));
        } catch (ParseException pe) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Does no injection and builds no views here. The dialog shown below stays up until init
        // hides it.
        super.onCreate(savedInstanceState);
        secondsWatcherHandler = new Handler();
        this.savedInstanceState = savedInstanceState;

        setContentView(R.layout.media_activity);

        // The entry point is told whether this is a fresh start or a re-creation from saved state.
        if (savedInstanceState == null) {
            StreamlineEntryPoint.onActivityCreated(this);
        } else {
            StreamlineEntryPoint.onActivityRestored(this);
        }

        // Reset on every creation so that onActivityResult defers results until init has run
        // again.
        initialized = false;

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.show();
        // Fetched directly because injection has not happened yet. The event is posted as sticky,
        // so a subscriber that registers later still receives ACTIVITY_STARTED.
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        eventBus.postSticky(new MediaActivityEvent(this, MediaActivityEvent.State.ACTIVITY_STARTED));

        permissionDialogHelper = new PermissionDialogHelper();
        permissionDialogHelper.onAttach(this, getSupportFragmentManager());
    }

    /**
     * Completes the setup that onCreate leaves pending. The order matters: injection comes before
     * initResourcesFromBundle, which uses storageManager, and initViews comes before the
     * onCreateWith methods, which need coverFlow and mediaAdapter.
     */
    public void init() {
        if(progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
        }

        // Without a PreferencesProviderImpl singleton the screen closes without setting a result,
        // which means RESULT_CANCELED.
        if(!DependencyInjector.currentSingletons().containsKey(PreferencesProviderImpl.class)) {
            finish();
            return;
        }

        // Saved state wins over the launch intent, so a restored screen resumes the edited list
        // rather than the original input.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        DependencyInjector.injectDependency(this);
        initResourcesFromBundle(bundle);
        initViews();

        if (mediaSource != null && !mediaSource.isEmpty()) {
            onCreateWithExistedMedia(savedInstanceState != null);
        } else {
            onCreateWithoutMedia();
        }

        customizeActionBar();

        // The selection listener is attached 800 ms later, so selection changes made during setup
        // (including setSelection in onCreateWith methods) reach no listener. Otherwise selecting
        // the trailing placeholder would start a capture through PageChangeListener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                coverFlow.setOnItemSelectedListener(new PageChangeListener());
            }
        }, TimeUnit.MILLISECONDS.toMillis(800));

        // Set before the replay so that handleActivityResult runs against a fully built screen,
        // and later results go straight through onActivityResult.
        initialized = true;
        if (activityResultHolder != null) {
            handleActivityResult(activityResultHolder.requestCode, activityResultHolder.resultCode, activityResultHolder.data);
        }

        // Paired with eventBus.unregister in onDestroy. onEvent casts every event to
        // DownloadCompletedEvent, relying on this being the only registered class.
        eventBus.listenEvent(this, DownloadCompletedEvent.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When init never ran there is no adapter. The method then returns before super, so the
        // bundle gets none of the keys below.
        if (mediaAdapter == null) {
            log.toError("Media adapter is null");
            return;
        }

        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_MODE, mode);
        outState.putBoolean(EXTRA_MULTI_MEDIA, multiMedia);
        outState.putBoolean(EXTRA_EDITABLE, editable);
        outState.putBoolean(EXTRA_CAN_DELETE, canDelete);
        outState.putBoolean(EXTRA_VIEW_ONLY, viewOnly);
        // Written as true unconditionally, so any restored screen skips the automatic capture
        // launch in onCreateWithoutMedia.
        outState.putBoolean(KEY_EXPECT_CAMERA_RESULT, true);
        outState.putBoolean(EXTRA_SIGNATURE, signature);

        if (tempMediaFile != null) {
            outState.putString(KEY_TEMP_FILE_NAME, tempMediaFile.getName());
        }

        // Rebuilds mediaSource from the adapter, including the trailing placeholder as an empty
        // descriptor. On restore the list is non-empty, so onCreateWithExistedMedia(true) runs and
        // does not add a second placeholder.
        mediaSource = new ArrayList<>(mediaAdapter.getCount());

        for (MediaItem item : mediaAdapter.getItems()) {
            mediaSource.add(item.toMediaFileDescriptor());
        }

        outState.putParcelableArrayList(EXTRA_MEDIA_SOURCE_ARRAY, mediaSource);
        outState.putParcelableArrayList(KEY_INITIAL_MEDIA_SOURCE_ARRAY, initialMediaSource);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the screen goes (e.g. it turns) lets go of its recorder
        // and timer.
        releaseRecorder();
        if(eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Defaults when a key is absent: mode -1, editable and canDelete true, viewOnly and multiMedia
     * false, position 0. On a first launch without KEY_INITIAL_MEDIA_SOURCE_ARRAY, a copy of
     * mediaSource becomes the initial snapshot.
     */
    protected void initResourcesFromBundle(Bundle bundle) {
        mode = bundle.getInt(EXTRA_MODE, -1);
        multiMedia = bundle.getBoolean(EXTRA_MULTI_MEDIA, false);
        editable = bundle.getBoolean(EXTRA_EDITABLE, true);
        canDelete = bundle.getBoolean(EXTRA_CAN_DELETE, true);
        viewOnly = bundle.getBoolean(EXTRA_VIEW_ONLY, false);
        startPosition = bundle.getInt(EXTRA_START_POSITION, 0);
        mediaSource = bundle.getParcelableArrayList(MediaActivity.EXTRA_MEDIA_SOURCE_ARRAY);
        initialMediaSource = bundle.getParcelableArrayList(KEY_INITIAL_MEDIA_SOURCE_ARRAY);
        if (initialMediaSource == null && mediaSource != null) {
            initialMediaSource = new ArrayList<>(mediaSource);
        }
        expectResult = bundle.getBoolean(KEY_EXPECT_CAMERA_RESULT, false);
        // storageManager must already be injected here. init calls injectDependency before this
        // method for that reason.
        if (bundle.containsKey(KEY_TEMP_FILE_NAME)) {
            tempMediaFile = storageManager.getFile(bundle.getString(KEY_TEMP_FILE_NAME));
        }

        signature = bundle.getBoolean(EXTRA_SIGNATURE, false);
    }

    protected void initViews() {
        screenWidth = deviceManager.getScreenWidth();
        fileInfoTable = findViewById(R.id.fileInfo);
        coverFlow = findViewById(R.id.coverFlow);
        coverFlow.setUnselectedAlpha(1f);
        coverFlow.setUnselectedSaturation(0f);
        coverFlow.setUnselectedScale(.5f);
        // Multi-media mode uses negative spacing so neighbouring covers overlap. Single mode
        // spaces them apart and also blocks swiping below.
        coverFlow.setSpacing(multiMedia ? -30 : 30);
        coverFlow.setMaxRotation(0);
        coverFlow.setScaleDownGravity(0.2f);
        coverFlow.setActionDistance(Integer.MAX_VALUE);

        // MyOnTouchListener consumes touches on the cover flow itself, so in single-media mode the
        // user cannot swipe between items.
        if (!multiMedia) {
            disableGalleryScrolling();
        }

        mediaAdapter = new MediaAdapter();
        coverFlow.setAdapter(mediaAdapter);
        coverFlow.setOnItemClickListener(new PreviewClickListener());
        drawableAudioStop = getResources().getDrawable(R.drawable.ic_media_stop);
        View swipeTitle = findViewById(R.id.swipeTitle);
        ViewUtils.setVisible(swipeTitle, multiMedia);
        // The swipe hint is shown and filled only in multi-media mode.
        if (multiMedia) {
            showSwipeTitle();
        }
        progressBar = findViewById(R.id.progressBar);
    }

    protected void disableGalleryScrolling() {
        coverFlow.setOnTouchListener(new MyOnTouchListener());
    }

    protected void showSwipeTitle() {
        // Appends " %s" to the localized lead text and fills it with the lower-cased mode title,
        // giving the lead text followed by e.g. the lower-cased photo title.
        String string = l10n.getStringFor(R.string.media_swipe_title_part) + " %s";
        final String text = getCurrentModeTitle().toLowerCase();
        ((TextView) findViewById(R.id.swipeTitle)).setText(String.format(string, text));
    }

    protected String getCurrentModePluralTitle() {
        if (mode == FlexMediaType.PHOTO.getType()) {
            return l10n.getStringFor(R.string.photos_lower_case);
        }

        if (mode == FlexMediaType.VIDEO.getType()) {
            return l10n.getStringFor(R.string.videos_lower_case);
        }

        if (mode == FlexMediaType.AUDIO.getType()) {
            return l10n.getStringFor(R.string.audio_lower_case);
        }

        throw new IllegalArgumentException("Flex media type not specified");
    }

    /**
     * On a fresh start it appends the capture placeholder and jumps to startPosition. On a restore
     * the saved list already ends with a placeholder and the widget keeps its own selection.
     */
    protected void onCreateWithExistedMedia(boolean activityRestored) {
        fillAdapter();
        if (!activityRestored) {
            mediaAdapter.addEmptyItem();
            coverFlow.setSelection(startPosition);
        }

        updateViews();

        // Starts one GetSizeTask thread per item that is not downloaded, has a name, and is absent
        // from local storage, so the info table can show a remote size. Items that are on disk,
        // downloaded or unnamed are skipped.
        for (final MediaItem item : mediaAdapter.getItems()) {
            if (item.isDownloaded || item.originalFileName == null || storageManager.isFileExist(item.originalFileName)) {
                continue;
            }

            new GetSizeTask(item).start();
        }
    }

    /**
     * Audio mode only shows the placeholder and waits for a tap. Photo and video modes launch the
     * capture at once, unless this is a restore (expectResult) or view-only mode.
     */
    protected void onCreateWithoutMedia() {
        if (mode == FlexMediaType.AUDIO.getType()) {
            onCreateWithoutMediaInAudioMode();
        } else {
            mediaAdapter.addEmptyItem();
            if (!expectResult && !viewOnly) {
                onButtonMakeNewMediaClick();
            }
        }
        // Selects the placeholder, the only item at this point.
        coverFlow.setSelection(0);
    }

    /**
     * The main action for the current mode. In audio mode the same button toggles: a non-null
     * tempMediaFile means a recording is running, so the press stops it; otherwise it asks for the
     * microphone permission and starts recording.
     */
    protected void onButtonMakeNewMediaClick() {
        log.toDebug("MediaActivity: new media button clicked");
        if (viewOnly) {
            toastProvider.showError("Not allowed. Please check your permission");
            return;
        }
        if (mode == FlexMediaType.PHOTO.getType()) {
            startMakeNewPhoto();
        } else if (mode == FlexMediaType.AUDIO.getType()) {
            if (tempMediaFile != null) {
                // stopMakeNewAudio clears tempMediaFile, so the next press starts a new recording.
                stopMakeNewAudio();
                updateFileInfoTable(false);
            } else {
                requestPermissionsAndRecordAudio();
            }
        } else if (mode == FlexMediaType.VIDEO.getType()) {
            requestPermissionAndCaptureVideo();
        } else {
            throw new IllegalArgumentException("Flex media type not specified");
        }
    }

    protected void onCreateWithoutMediaInAudioMode() {
        mediaAdapter.addEmptyItem();
        updateFileInfoTable(false);
    }

    /**
     * Inflates a custom bar into the toolbar. Its home icon goes through onBackPressed, so it
     * follows the same result and rotation path as the back key.
     */
    protected void customizeActionBar() {
        toolbar = findViewById(R.id.toolbar);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.action_bar, null);
        ImageView homeIcon = ViewUtils.getImageView(v, R.id.home);
        ViewUtils.setVisible(homeIcon, true);
        homeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.addView(v);

        TextView actionBarTitle = (TextView) v.findViewById(R.id.title);
        actionBarTitle.setText(getCurrentModeTitle());

        invalidateToolbarMenu();
    }

    /**
     * Clears and re-inflates the done menu. Each item also calls onBackPressed and returns false.
     */
    private void invalidateToolbarMenu() {
        Menu menu = toolbar.getMenu();
        menu.clear();
        toolbar.inflateMenu(R.menu.done);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onBackPressed();
                    return false;
                }
            });
        }
    }

    /**
     * Unlike the other mode switches, an unknown mode here falls back to a generic title instead
     * of throwing.
     */
    protected String getCurrentModeTitle() {
        if (mode == FlexMediaType.PHOTO.getType())
            return l10n.getStringFor(R.string.photo);
        else if (mode == FlexMediaType.VIDEO.getType())
            return l10n.getStringFor(R.string.video);
        else if (mode == FlexMediaType.AUDIO.getType())
            return l10n.getStringFor(R.string.audio);
        return l10n.getStringFor(R.string.media);
    }

    /**
     * A drawable is built only for items whose display file exists. The rest are drawn later
     * through updateMediaPreview. In photo mode mediaAdapter.add also creates missing thumbnails.
     */
    protected void fillAdapter() {
        List<MediaItem> list = new ArrayList<>(mediaSource.size());
        for (MediaFileDescriptor media : mediaSource) {
            MediaItem item = new MediaItem(media);
            File file = item.getFileToDisplay();
            if (file != null && file.exists()) {
                item.drawable = makeMediaDrawable(file);
            }
            list.add(item);
        }
        mediaAdapter.add(list);
    }

    protected void updateViews() {
        updateFileInfoTable(false);
        mediaAdapter.notifyDataSetChanged();
    }

    /**
     * Lazily creates one shared placeholder drawable. Because it is a single instance,
     * MediaItem.isEmpty and updateMediaPreview can recognise a placeholder by comparing against
     * it.
     */
    protected Drawable getEmptyDrawable() {
        if (emptyDrawable == null) {
            emptyDrawable = new ColorDrawable(getResources().getColor(R.color.beige));
        }
        return emptyDrawable;
    }

    protected Drawable makeMediaDrawable(File file) {
        if (mode == FlexMediaType.PHOTO.getType()) {
            return makePhotoDrawable(file);
        } else if (mode == FlexMediaType.AUDIO.getType()) {
            return makeAudioDrawable();
        } else if (mode == FlexMediaType.VIDEO.getType()) {
            return makeVideoDrawable(file);
        }

        throw new IllegalArgumentException("Flex media type not specified");
    }

    protected Drawable makePhotoDrawable(File file) {
        // Decodes with the 256 by 256 bounds passed to ViewUtils.decodeBitmapFromPath, which keeps
        // cover bitmaps small.
        Bitmap bitmap = ViewUtils.decodeBitmapFromPath(file.getAbsolutePath(), 256, 256);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Audio has no visual content, so the beige placeholder is used.
     */
    protected Drawable makeAudioDrawable() {
        return getEmptyDrawable();
    }

    protected Drawable makeVideoDrawable(File file) {
        // Kind 1 is the MINI_KIND thumbnail size. If createVideoThumbnail returns null, the
        // drawable has no bitmap, and updateMediaPreview rebuilds it on the next draw.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), 1);
        return new BitmapDrawable(getResources(), bitmap);
    }

    protected Drawable getNotDownloadedDrawable() {
        if (mode == FlexMediaType.PHOTO.getType()) {
            return getResources().getDrawable(R.drawable.ic_not_downloaded_photo);
        } else if (mode == FlexMediaType.AUDIO.getType()) {
            return getResources().getDrawable(R.drawable.ic_not_downloaded_audio);
        } else if (mode == FlexMediaType.VIDEO.getType()) {
            return getResources().getDrawable(R.drawable.ic_not_downloaded_video);
        }

        throw new IllegalArgumentException("Flex media type not specified");
    }

    /**
     * Deletes the original, the temporary thumbnail and the edited file of the selected item.
     * Returns true only if every attempted deletion succeeded. A thumbnail or edited name that is
     * empty counts as success, so an item with only an original needs just that delete to succeed.
     */
    protected boolean deleteCurrentMediaFile() {
        final int i = coverFlow.getSelectedItemPosition();
        MediaItem mediaItem = mediaAdapter.getItem(i);
        boolean originalDeleted = storageManager.getFile(mediaItem.originalFileName).delete();
        boolean smallFileTempDeleted = true;
        final String fn = mediaItem.smallTempThumbnail;
        if (!TextUtils.isEmpty(fn)) {
            File file = storageManager.getFile(fn, StorageManager.FileType.TEMPORARY);
            if (file != null) {
                smallFileTempDeleted = file.delete();
            }
        }
        boolean editedDeleted = true;
        if (!TextUtils.isEmpty(mediaItem.editedFileName)) {
            editedDeleted = storageManager.getFile(mediaItem.editedFileName).delete();
        }
        return originalDeleted && smallFileTempDeleted && editedDeleted;
    }

    /**
     * These current-item getters go through getCurrentItemPosition, which falls back to the last
     * item when nothing is selected.
     */
    protected File getCurrentMediaFileToDisplay() {
        return getMediaFileToDisplay(getCurrentItemPosition());
    }

    protected File getMediaFileToDisplay(int i) {
        MediaItem item = mediaAdapter.getItem(i);
        return item.getFileToDisplay();
    }

    protected String getCurrentMediaOriginalFileName() {
        MediaItem item = mediaAdapter.getItem(getCurrentItemPosition());
        return item.originalFileName;
    }

    protected File getCurrentMediaFileForEdit() {
        MediaItem item = mediaAdapter.getItem(getCurrentItemPosition());
        return item.getFileToEdit();
    }

    /**
     * -1 is what the widget reports with no selection. The last item, normally the placeholder
     * that a capture has just filled, is used instead.
     */
    protected int getCurrentItemPosition() {
        int i = coverFlow.getSelectedItemPosition();
        if (i == -1) {
            i = mediaAdapter.getCount() - 1;
        }
        return i;

    }

    /**
     * Accumulates net rotation for the final pass. For example, right, right, left gives 90 + 90 -
     * 90 = 90. rotateEnd skips any multiple of 360, such as 360 or -360.
     */
    protected void changeAngleForMediaFile(int angle) {
        final int i = coverFlow.getSelectedItemPosition();
        MediaItem mediaItem = mediaAdapter.getItem(i);
        mediaItem.angle += angle;
    }

    /**
     * Uses the edited file name when there is one, so the info table describes what the user sees.
     */
    protected File getCurrentMediaFileForInfo() {
        final int i = coverFlow.getSelectedItemPosition();
        String fileName = mediaAdapter.getItem(i).getFileNameForInfo();
        return storageManager.getFile(fileName);
    }

    protected void updatePreviewPage(Drawable drawable) {
        updatePreviewPage(drawable, coverFlow.getSelectedItemPosition());
    }

    protected void updatePreviewPage(Drawable drawable, int index) {
        mediaAdapter.update(index, drawable);
    }

    /**
     * Wildcard MIME type for the ACTION_VIEW intent in onButtonPreviewClick.
     */
    protected String getMIMEByCurrentMode() {
        String mime;

        if (mode == FlexMediaType.PHOTO.getType()) {
            mime = MIME_PHOTO;
        } else if (mode == FlexMediaType.AUDIO.getType()) {
            mime = MIME_AUDIO;
        } else if (mode == FlexMediaType.VIDEO.getType()) {
            mime = MIME_VIDEO;
        } else {
            throw new IllegalArgumentException("Flex media type not specified");
        }

        return mime;
    }

    /**
     * Creates the target file before anything is launched. A failure clears tempMediaFile and
     * shows an error toast. Signature mode goes to SignatureActivity instead and needs no camera
     * permission.
     */
    protected void startMakeNewPhoto() {
        try {
            tempMediaFile = createTempMediaFile();
        } catch (IOException ex) {
            log.toError(ex);
            tempMediaFile = null;
            toastProvider.showError(l10n.getStringFor(R.string.error_making_photo));
            return;
        }

        if (signature) {
            startMakeNewSignature();
        } else {
            requestPermissionAndCaptureImage();
        }
    }

    /**
     * The request code is the enum ordinal. onRequestPermissionsResult maps it back through
     * PermissionRequestCode.Companion.get.
     */
    private void requestPermissionAndCaptureImage() {
        if (PermissionHelper.INSTANCE.accessCameraPermissionsGranted(this)) {
            captureImage();
        } else {
            PermissionHelper.INSTANCE.requestCameraPermission(this, PermissionRequestCode.MEDIA_ACTIVITY__CAPTURE_IMAGE.ordinal());
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera write the full image into tempMediaFile. The PHOTO type is
     * used as request code, so the result lands in the default branch of handleActivityResult.
     */
    private void captureImage() {
        Intent makePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        makePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,  FileHelper.uriFromFile(this, tempMediaFile));
        startActivityForResult(makePhotoIntent, FlexMediaType.PHOTO.getType());
    }

    /**
     * Only the bare file name is passed. A RESULT_OK return from REQUEST_MAKE_SIGNATURE then saves
     * tempMediaFile like a photo.
     */
    protected void startMakeNewSignature() {
        final Intent intent = new Intent(this, SignatureActivity.class);
        intent.putExtra("file_name", tempMediaFile.getName());
        startActivityForResult(intent, REQUEST_MAKE_SIGNATURE);
    }

    private void requestPermissionAndCaptureVideo() {
        if (PermissionHelper.INSTANCE.accessCameraPermissionsGranted(this)) {
            startMakeNewVideo();
        } else {
            PermissionHelper.INSTANCE.requestCameraPermission(this, PermissionRequestCode.MEDIA_ACTIVITY__CAPTURE_VIDEO.ordinal());
        }
    }

    /**
     * Here the temp file is created only after the permission is granted. On SDK levels up to
     * GINGERBREAD_MR1 no EXTRA_OUTPUT is given. For results on SDKs below HONEYCOMB,
     * handleActivityResult copies the returned content into tempMediaFile through
     * writeMediaResultToFile.
     */
    protected void startMakeNewVideo() {
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            tempMediaFile = createTempMediaFile();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,  FileHelper.uriFromFile(this, tempMediaFile));
            }
            startActivityForResult(videoCaptureIntent, FlexMediaType.VIDEO.getType());
        } catch (IOException ex) {
            log.toError(ex);
            tempMediaFile = null;
            toastProvider.showError(l10n.getStringFor(R.string.error_making_video));
        }
    }

    /**
     * Order matters: the recorder is stopped and released so the file is final before
     * saveResultsMediaFile records it. Then tempMediaFile is cleared, which makes the next
     * main-button press start a new recording.
     */
    protected void stopMakeNewAudio() {
        isAudioRecording = false;
        releaseRecorder();
        saveResultsMediaFile();
        updateViews();
        tempMediaFile = null;
    }

    /**
     * Does nothing when no recorder exists, so onDestroy, onBackPressed and stopMakeNewAudio can
     * all call it. MediaRecorder.stop throws a RuntimeException when stop follows start too
     * closely for any data to be recorded. That exception is only logged so release still runs.
     * Removing the callbacks ends the seconds counter.
     */
    protected void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception ex) {
                log.toError(ex);
            }
            mediaRecorder.release();
            mediaRecorder = null;
            secondsWatcherHandler.removeCallbacks(secondsUpdateRunnable);
            secondsUpdateRunnable = null;
        }
    }

    private void requestPermissionsAndRecordAudio() {
        if (PermissionHelper.INSTANCE.accessAudioPermissionsGranted(this)) {
            startMakeNewAudio();
        } else {
            PermissionHelper.INSTANCE.requestAudioPermission(this, PermissionRequestCode.MEDIA_ACTIVITY__RECORD_AUDIO.ordinal());
        }
    }

    /**
     * An IOException from creating the file or from prepare shows an error toast, and no recording
     * starts.
     */
    private void startMakeNewAudio() {
        try {
            recordAudio();
        } catch (IOException ex) {
            log.toError(ex);
            toastProvider.showError(l10n.getStringFor(R.string.error_making_audio));
        }
    }

    /**
     * Calls MediaRecorder in the order the platform requires: source, output format, output file,
     * encoder, then prepare and start. The counter's first tick is posted one second after start,
     * and the adapter is redrawn so covers switch to the stop icon.
     */
    protected void recordAudio() throws IOException {
        tempMediaFile = createTempMediaFile();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(tempMediaFile.getAbsolutePath());
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.prepare();
        mediaRecorder.start();
        isAudioRecording = true;
        mediaAdapter.notifyDataSetChanged();
        secondsUpdateRunnable = new UpdateSecondsRunnable();
        secondsWatcherHandler.postDelayed(secondsUpdateRunnable, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * Name is config prefix + 19-character timestamp + mode extension, e.g. prefix "P_" in photo
     * mode gives "P_" followed by the stamp and ".jpg". NotEnoughFreeSpaceException is only
     * printed, and the File is returned anyway. An unknown mode throws IllegalArgumentException.
     */
    protected File createTempMediaFile() throws IOException {
        String extension;
        if (mode == FlexMediaType.PHOTO.getType()) {
            extension = EXTENSION_PHOTO;
        } else if (mode == FlexMediaType.AUDIO.getType()) {
            extension = EXTENSION_AUDIO;
        } else if (mode == FlexMediaType.VIDEO.getType()) {
            extension = EXTENSION_VIDEO;
        } else {
            throw new IllegalArgumentException("Flex media type not specified");
        }
        String tempFileName = String.format("%s%s%s", configProvider.getStringBy(EXTRA_FILE_NAME_PREFIX), FORMAT_FILE_NAME.format(deviceManager.getCurrentRealDate()), extension);
        try {
            storageManager.createFile(tempFileName);
        } catch (StorageManager.NotEnoughFreeSpaceException e) {
            e.printStackTrace();
        }
        log.toDebug(String.format("Temp media file created : %s", tempFileName));
        return storageManager.getFile(tempFileName);
    }

    /**
     * Routes the three capture request codes to their handlers. Any other code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequestCode code = PermissionRequestCode.Companion.get(requestCode);
        switch (code) {
            case MEDIA_ACTIVITY__CAPTURE_IMAGE:
                handleCaptureImagePermissionResult(grantResults);
                break;
            case MEDIA_ACTIVITY__CAPTURE_VIDEO:
                handleCaptureVideoPermissionResult(grantResults);
                break;
            case MEDIA_ACTIVITY__RECORD_AUDIO:
                handleRecordAudioPermissionResult(grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Only the first grant result is checked. After a denial, a rationale dialog offers to ask
     * again. When the system no longer allows a rationale, the user is sent to the settings dialog
     * instead.
     */
    private void handleCaptureImagePermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            captureImage();
        } else {
            if (PermissionHelper.INSTANCE.shouldShowCameraPermissionRationale(this)) {
                MediaActivity activity = this;
                permissionDialogHelper.showRequiredPermissionDialog(R.string.media_camera_required, () -> {
                    PermissionHelper.INSTANCE.requestCameraPermission(activity, PermissionRequestCode.MEDIA_ACTIVITY__CAPTURE_IMAGE.ordinal());
                });
            } else {
                permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
            }
        }
    }

    /**
     * Same flow as the image handler, but a grant calls startMakeNewVideo, which also creates the
     * temp file at this point.
     */
    private void handleCaptureVideoPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            startMakeNewVideo();
        } else {
            if (PermissionHelper.INSTANCE.shouldShowCameraPermissionRationale(this)) {
                permissionDialogHelper.showRequiredPermissionDialog(R.string.media_camera_required, () -> {
                    PermissionHelper.INSTANCE.requestCameraPermission(this, PermissionRequestCode.MEDIA_ACTIVITY__CAPTURE_VIDEO.ordinal());
                });
            } else {
                permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
            }
        }
    }

    /**
     * Checks the RECORD_AUDIO rationale through PermissionUtils directly, while the camera
     * handlers use PermissionHelper.
     */
    private void handleRecordAudioPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            startMakeNewAudio();
        } else {
            if (PermissionUtils.INSTANCE.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                MediaActivity activity = this;
                permissionDialogHelper.showRequiredPermissionDialog(R.string.media_audio_required, () -> {
                    PermissionHelper.INSTANCE.requestAudioPermission(activity, PermissionRequestCode.MEDIA_ACTIVITY__RECORD_AUDIO.ordinal());
                });
            } else {
                permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_audio_setting);
            }
        }
    }

    /**
     * A result that arrives before init has run is parked in activityResultHolder and replayed at
     * the end of init, once adapter and views exist.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!initialized) {
            StreamlineEntryPoint.onActivityRestored(this);
            activityResultHolder = new ActivityResultHolder(requestCode, resultCode, data);
        } else {
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Edit results are applied only on RESULT_OK. A signature that is not OK cancels. For capture
     * codes, RESULT_OK saves and RESULT_CANCELED cancels; any other result code is ignored.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_EDIT_FILE: {
                if (resultCode == RESULT_OK) {
                    updateEditedFile(data);
                }
                break;
            }
            case REQUEST_MAKE_SIGNATURE: {
                if (resultCode == RESULT_OK) {
                    saveResultsMediaFile();
                } else {
                    onCancelMediaCreate();
                }
                break;
            }
            default: {
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && data != null) {
                        writeMediaResultToFile(data);
                    }

                    saveResultsMediaFile();
                } else if (resultCode == RESULT_CANCELED) {
                    onCancelMediaCreate();
                }
                break;
            }
        }
    }

    /**
     * The edited file name comes back under EXTRA_MEDIA_SOURCE_ARRAY. Clearing the drawable makes
     * updateMediaPreview rebuild the cover from the edited file. A file left in TEMPORARY storage
     * is moved into ORIGINAL storage first, and the item is updated only if the file is found
     * there.
     */
    protected void updateEditedFile(Intent data) {
        String editedFileName = data.getStringExtra(MediaActivity.EXTRA_MEDIA_SOURCE_ARRAY);
        mediaAdapter.getItem(coverFlow.getSelectedItemPosition()).drawable = null;

        if (storageManager.fileExists(editedFileName, StorageManager.FileType.TEMPORARY)) {
            File tempFile = storageManager.getFile(editedFileName, StorageManager.FileType.TEMPORARY);
            File endFile = storageManager.getFile(editedFileName, StorageManager.FileType.ORIGINAL);
            try {
                FileUtils.move(tempFile, endFile);
            } catch (IOException exception) {
                log.toError(exception);
            }
        }

        File file = storageManager.getFile(editedFileName);
        if (storageManager.fileExists(editedFileName, StorageManager.FileType.ORIGINAL)) {
            updateCurrentMediaFile(file, true);
        }

        updateViews();
    }

    /**
     * Writes the file into the selected item, or into the last item when nothing is selected.
     * After a capture this is the placeholder, which becomes a real item.
     */
    protected void updateCurrentMediaFile(File file, boolean edited) {
        int currentIndex = coverFlow.getSelectedItemPosition();
        if (currentIndex == -1) {
            currentIndex = mediaAdapter.getCount() - 1;
        }
        mediaAdapter.update(currentIndex, file, edited);
    }

    /**
     * Copies the returned content URI into tempMediaFile in 1 KB chunks until read returns 0 or
     * -1. Any failure is logged and shown as a toast.
     */
    protected void writeMediaResultToFile(Intent data) {
        log.toTrace("Write received media data to file");
        try {
            AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
            FileInputStream fis = afd.createInputStream();
            FileOutputStream fos = new FileOutputStream(tempMediaFile);
            byte[] buffer = new byte[1024];
            int lengthRead;
            while ((lengthRead = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, lengthRead);
            }
            fis.close();
            fos.close();
            log.toTrace(String.format("Temp media file current size: %d", tempMediaFile.length()));
        } catch (Exception ex) {
            log.toError(ex);
            toastProvider.showError(l10n.getStringFor(R.string.error_saving_media));
        }
    }

    /**
     * The placeholder receives the temp file first. In photo mode this also makes the thumbnail,
     * which rotatePhotoIfNeeded then rotates through getCurrentMediaFileToDisplay. A new
     * placeholder is appended so the list again ends with a capture slot.
     */
    protected void saveResultsMediaFile() {
        updateCurrentMediaFile(tempMediaFile, false);
        updateViews();
        if (mode == FlexMediaType.PHOTO.getType()) {
            rotatePhotoIfNeeded();
        }
        mediaAdapter.addEmptyItem();
    }

    /**
     * Reads EXIF orientation from the full temp file but rotates only the displayed file, the
     * thumbnail in photo mode. RotatePhotoTask records the angle, and the original is rotated by
     * FinalRotateTask on back. For example, ROTATE_90 turns the thumbnail 90 now and the original
     * 90 on exit. Normal and flip orientations are left alone.
     */
    protected void rotatePhotoIfNeeded() {
        try {
            ExifInterface exif = new ExifInterface(tempMediaFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
            log.toTrace(String.format("Received photo orientation: %d", orientation));
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    new RotatePhotoTask(getCurrentMediaFileToDisplay().getName(), 180).execute();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    new RotatePhotoTask(getCurrentMediaFileToDisplay().getName(), 90).execute();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    new RotatePhotoTask(getCurrentMediaFileToDisplay().getName(), 270).execute();
                    break;
            }
        } catch (IOException ex) {
            log.toError(ex);
        }
    }

    /**
     * Deletes the unused temp file. If the adapter holds only the placeholder, the screen closes
     * with no result set, so the caller receives RESULT_CANCELED.
     */
    protected void onCancelMediaCreate() {
        log.toTrace("Cancel media create, delete temp media file");
        if (tempMediaFile != null && tempMediaFile.exists()) {
            tempMediaFile.delete();
            tempMediaFile = null;
        }
        if (mediaAdapter.getCount() == 1) {
            finish();
        }
    }

    protected boolean isCurrentMediaFileExists() {
        return isMediaFileExists(coverFlow.getSelectedItemPosition());
    }

    /**
     * Returns false for an empty adapter or an item without a name. Otherwise it checks the edited
     * file if present, else the original.
     */
    protected boolean isMediaFileExists(int index) {
        if (mediaAdapter.isEmpty()) {
            return false;
        }
        String fn = mediaAdapter.getItem(index).getFileNameForInfo();
        if (TextUtils.isEmpty(fn)) {
            return false;
        }
        File file = storageManager.getFile(fn);
        return file != null && file.exists();
    }

    /**
     * A running recording is saved before the result is built. Photo mode hands off to rotateEnd,
     * and the result is set only after FinalRotateTask completes. Other modes set the result,
     * clear the config file-name prefix, and finish at once.
     */
    @Override
    public void onBackPressed() {
        log.toInfo("Back button click");
        if (isAudioRecording) {
            releaseRecorder();
            saveResultsMediaFile();
        }
        if (mode == FlexMediaType.PHOTO.getType()) {
            rotateEnd();
        } else {
            Intent intent = new Intent();
            int result = prepareResult(intent);
            setResult(result, intent);
            configProvider.putString(EXTRA_FILE_NAME_PREFIX, "");
            finish();
        }
    }

    /**
     * Selects items with a name and a net angle that is not a multiple of 360. For example, 450 is
     * rotated and -360 is skipped. The task also runs with an empty list, so finishing always goes
     * through onFinalRotateTaskCompleted.
     */
    private void rotateEnd() {
        List<MediaItem> mediaItems = mediaAdapter.getItems();
        final List<MediaItem> itemsToRotate = new ArrayList<>();
        for (MediaItem item : mediaItems) {
            if (TextUtils.isEmpty(item.originalFileName)
                    || item.angle % 360 == 0) {
                continue;
            }
            itemsToRotate.add(item);
        }
        new FinalRotateTask(itemsToRotate).execute();
    }

    /**
     * More than one item means at least one real item besides the placeholder. For example, [a, b,
     * placeholder] gives RESULT_OK with two descriptors. Items without an original name are left
     * out. A lone placeholder gives RESULT_CANCELED and no extra.
     */
    private int prepareResult(Intent intent) {
        int result = RESULT_CANCELED;
        if (mediaAdapter.getCount() > 1) {
            result = RESULT_OK;
            List<MediaItem> mediaItems = mediaAdapter.getItems();
            ArrayList<MediaFileDescriptor> files = new ArrayList<>(mediaItems.size() - 1);
            for (MediaItem item : mediaItems) {
                if (TextUtils.isEmpty(item.originalFileName)) {
                    continue;
                }
                files.add(item.toMediaFileDescriptor());
            }
            intent.putParcelableArrayListExtra(EXTRA_MEDIA_SOURCE_ARRAY, files);
        }
        return result;
    }

    /**
     * Rebuilds the info rows for the selected item. Sources in priority order: a downloaded portal
     * item shows its name and "-" as size; a local file reuses cached info unless it is empty or
     * forcedUpdate is set; a known remote size, or a failed size lookup, builds info from name and
     * size. Otherwise fileInfo stays null, and the progress bar shows while GetSizeTask runs.
     */
    protected void updateFileInfoTable(boolean forcedUpdate) {
        fileInfoTable.removeAllViews();

        int selectedItemPosition = coverFlow.getSelectedItemPosition();
        if (selectedItemPosition == -1) {
            return;
        }

        MediaItem item = mediaAdapter.getItem(selectedItemPosition);
        boolean downloadedFromCloud = item.isFromPortal && item.isDownloaded;
        Map<String, String> fileInfo = item.fileInfo;
        final String nameKey = l10n.getStringFor(R.string.name);
        boolean isMediaFileExists = isCurrentMediaFileExists();
        if (downloadedFromCloud) {
            fileInfo = new HashMap<>();
            fileInfo.put(nameKey, item.originalFileName);
            fileInfo.put(l10n.getStringFor(R.string.size), "-");
        } else if (isMediaFileExists) {
            if (fileInfo == null || fileInfo.isEmpty() || forcedUpdate) {
                fileInfo = fileHelper.getFileInfo(getCurrentMediaFileForInfo());
            }
        } else if (item.size > 0 || item.gotSizeWithError) {
            fileInfo = fileHelper.getFileInfo(item.originalFileName, item.size);
        }
        ViewUtils.setVisible(progressBar, fileInfo == null);
        if (fileInfo == null) {
            fileInfo = new HashMap<>();
        }
        // The result is cached on the item, so later selections reuse it unless forcedUpdate is
        // set.
        item.fileInfo = fileInfo;
        int i = 0;
        for (Map.Entry<String, String> en : fileInfo.entrySet()) {
            final String key = en.getKey();
            // The name row of a portal item gets the portal icon. Otherwise, for an item that is
            // not synced, the first entry in the map's iteration order gets the grey sync icon.
            if (key.equals(nameKey) && item.isFromPortal) {
                fileInfoTable.addView(makeNewPortalMediaRow(key, en.getValue()));
            } else {
                fileInfoTable.addView(item.isSync || i > 0 ? makeNewRow(key, en.getValue()) : makeNewRowWithNotSyncDrawable(key, en.getValue()));
            }
            i++;
        }
        // The remote preview image is shown only when there is a preview URL and no local file.
        if (!TextUtils.isEmpty(item.previewUrl) && !isMediaFileExists) {
            fileInfoTable.addView(makeThumbRow(item.getServer(), item.previewUrl));
        }
    }

    /**
     * -1 means no icon, and the listener is null.
     */
    protected View makeNewRow(String key, Object value) {
        return makeNewRow(key, value, -1, null);
    }

    /**
     * Tapping the value shows an info toast made of the mode title and a localized ending.
     */
    protected View makeNewPortalMediaRow(String key, Object value) {
        return makeNewRow(key, value, R.drawable.ic_portal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String start = getCurrentModeTitle();
                String end = l10n.getStringFor(R.string.media_portal_icon_toast_end);
                toastProvider.showInfo(String.format("%s %s", start, end));
            }
        });
    }

    private View makeNewRowWithNotSyncDrawable(String key, Object value) {
        View row = getLayoutInflater().inflate(R.layout.media_row_info_item, null);
        ViewUtils.getTextView(row, R.id.key).setText(key + ":");
        TextView textViewValue = ViewUtils.getTextView(row, R.id.value);
        textViewValue.setText(value.toString());
        Drawable drawable = getResources().getDrawable(R.drawable.sync_list_grey);
        textViewValue.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        return row;
    }

    protected View makeNewRow(String key, Object value, int valueDrawableID, View.OnClickListener valueClickListener) {
        View row = getLayoutInflater().inflate(R.layout.media_row_info_item, null);
        ViewUtils.getTextView(row, R.id.key).setText(key + ":");
        TextView textViewValue = ViewUtils.getTextView(row, R.id.value);
        textViewValue.setText(value.toString());
        textViewValue.setOnClickListener(valueClickListener);
        if (valueDrawableID != -1) {
            Drawable drawable = getResources().getDrawable(valueDrawableID);
            textViewValue.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        return row;
    }

    /**
     * Builds the URL from the protocol NetworkHelper returns for the server, the server as host,
     * and the preview path. A malformed URL is logged, and the row is returned without a preview.
     */
    private View makeThumbRow(String server, String previewUrl) {
        View row = getLayoutInflater().inflate(R.layout.media_thumb_row, null);
        try {
            String scheme = NetworkHelper.getProtocol(server);
            URL url = new URL(scheme, server, previewUrl);
            PreviewHelper previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);
            previewHelper.showPreview(server, ((ImageView) row.findViewById(R.id.preview)), url.toString());
        } catch (MalformedURLException e) {
            log.toError(e);
        }
        return row;
    }

    /**
     * Called from FinalRotateTask.onCompleted, so in photo mode the result is built only after the
     * originals on disk are rotated.
     */
    void onFinalRotateTaskCompleted() {
        Intent intent = new Intent();
        int result = prepareResult(intent);
        setResult(result, intent);
        finish();
    }

    @Override
    public Class getSubscriberClass() {
        return MediaActivity.class;
    }

    /**
     * Matches the download's destination file name against each item's originalFileName and
     * updates only the first match. It marks that item as a downloaded portal item and redraws.
     */
    @Override
    public void onEvent(LanberixEvent event) {
        DownloadCompletedEvent dce = (DownloadCompletedEvent) event;
        for (MediaItem item : mediaAdapter.items) {
            File file = dce.download.getDestination();
            if (file.getName().equals(item.originalFileName)) {
                item.isDownloaded = true;
                item.isFromPortal = true;
                updateViews();
                break;
            }
        }
    }

    /**
     * Backs the carousel with a list of MediaItem. By convention the last position is the capture
     * slot (see updateStatus and PageChangeListener).
     */
    protected class MediaAdapter extends CoverFlowAdapter {
        private List<MediaItem> items = new ArrayList<>();

        MediaAdapter() {
        }

        /**
         * In photo mode, builds a thumbnail for each added item that has an original but no
         * thumbnail name, or whose recorded thumbnail is gone from TEMPORARY storage.
         */
        public void add(List<MediaItem> list) {
            items.addAll(list);
            // makeOrRestoreSmallPhotos
            if (mode == FlexMediaType.PHOTO.getType()) {
                for (MediaItem item : list) {
                    boolean originallyExists = !TextUtils.isEmpty(item.originalFileName) && TextUtils.isEmpty(item.smallTempThumbnail);
                    boolean smallDeleted = !TextUtils.isEmpty(item.smallTempThumbnail)
                            && !storageManager.fileExists(item.smallTempThumbnail, StorageManager.FileType.TEMPORARY);
                    if (originallyExists || smallDeleted) {
                        File file = storageManager.getFile(item.originalFileName);
                        createSmallPhoto(item, file);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Appends a capture slot drawn with the shared placeholder drawable.
         */
        void addEmptyItem() {
            MediaItem item = new MediaItem();
            item.drawable = getEmptyDrawable();
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public List<MediaItem> getItems() {
            return items;
        }

        @Override
        public MediaItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        public void update(int index, Drawable drawable) {
            MediaItem item = getItem(index);
            item.drawable = drawable;
            notifyDataSetChanged();
        }

        /**
         * An edited file only records its name. An original also gets a thumbnail. Neither
         * notifies the adapter, so callers follow with updateViews.
         */
        public void update(int index, File file, boolean isEditedFile) {
            MediaItem item = getItem(index);
            if (isEditedFile) {
                item.editedFileName = file.getName();
            } else {
                item.originalFileName = file.getName();
                createSmallPhoto(item, file);
            }
        }

        /**
         * Returns early outside photo mode, for a null file, or when decoding within 640 by 480
         * fails. The thumbnail is JPEG at quality 100 in TEMPORARY storage. String.replace changes
         * every ".jpg" in the name. The name is recorded even if writing failed.
         */
        public void createSmallPhoto(MediaItem item, File file) {
            if (mode != FlexMediaType.PHOTO.getType() || file == null) {
                return;
            }

            Bitmap bitmap = ViewUtils.decodeBitmapFromPath(file.getAbsolutePath(), 640, 480);

            if (bitmap == null) {
                return;
            }

            String smallFName = file.getName().replace(EXTENSION_PHOTO, SMALL_FILE_END);
            FileOutputStream fos = null;
            try {
                storageManager.createFile(smallFName, StorageManager.FileType.TEMPORARY);
                String smallPath = storageManager.getFile(smallFName, StorageManager.FileType.TEMPORARY).getAbsolutePath();
                fos = new FileOutputStream(smallPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (IOException | StorageManager.NotEnoughFreeSpaceException e) {
                log.toError(e);
            } finally {
                IOUtils.closeQuietly(fos);
            }
            item.smallTempThumbnail = smallFName;
        }

        /**
         * Selects the previous item only when its index is above 0. After removing index 1, the
         * widget keeps its own selection.
         */
        public void remove(int index) {
            items.remove(index);
            notifyDataSetChanged();
            int i = index - 1;
            if (i > 0)
                coverFlow.setSelection(i);
        }

        /**
         * Reuses the ViewHolder kept in the view tag. New covers are two thirds of the screen
         * width and 1.2 times that tall: a 1080-pixel screen gives 720 by 864.
         */
        @Override
        public View getCoverFlowItem(int index, View reuseableView, ViewGroup viewGroup) {
            MediaItem item = getItem(index);
            ViewHolder viewHolder;
            if (reuseableView != null) {
                viewHolder = (ViewHolder) reuseableView.getTag();
            } else {
                reuseableView = LayoutInflater.from(MediaActivity.this).inflate(R.layout.media_coverflow_item, null);
                final int coverWidth = Math.round((screenWidth / 3f) * 2);
                final int coverHeight = Math.round((coverWidth * 1.2f));
                reuseableView.setLayoutParams(new CoverFlow.LayoutParams(coverWidth, coverHeight));
                viewHolder = new ViewHolder();
                viewHolder.preview = ViewUtils.getImageView(reuseableView, R.id.preview);
                viewHolder.buttonMain = ViewUtils.getImageButton(reuseableView, R.id.buttonMain);
                viewHolder.currentMediaStatus = ViewUtils.getTextView(reuseableView, R.id.currentMediaStatus);
                viewHolder.buttonDelete = ViewUtils.getRelativeLayout(reuseableView, R.id.buttonDelete);
                viewHolder.buttonEdit = ViewUtils.getRelativeLayout(reuseableView, R.id.buttonEdit);
                viewHolder.buttonRotateRight = ViewUtils.getRelativeLayout(reuseableView, R.id.buttonRotateRight);
                viewHolder.buttonRotateLeft = ViewUtils.getRelativeLayout(reuseableView, R.id.buttonRotateLeft);
                viewHolder.timer = ViewUtils.getTextView(reuseableView, R.id.timer);
                setOnClickListeners(viewHolder);
                reuseableView.setTag(viewHolder);
            }

            updateMediaPreview(viewHolder, index);

            updateStatus(viewHolder, index);

            if (item.drawable != null) {
                viewHolder.preview.setImageDrawable(item.drawable);
            }

            // Items absent from initialMediaSource, compared with the descriptor's equals, count
            // as newly made and use canDeleteNewMadePhotos. Passed-in items use canDelete.
            boolean canDeleteAllowed = initialMediaSource == null || !initialMediaSource.contains(item.toMediaFileDescriptor());

            ViewUtils.setVisible(viewHolder.buttonDelete,
                    !item.isEmpty() && (canDeleteAllowed ? canDeleteNewMadePhotos : canDelete));
            // Edit and both rotate buttons appear only on non-empty items in photo mode when
            // editable is set.
            ViewUtils.setVisible(viewHolder.buttonEdit, !item.isEmpty() && editable && (mode == FlexMediaType.PHOTO.getType()));
            ViewUtils.setVisible(viewHolder.buttonRotateRight, !item.isEmpty() && editable && (mode == FlexMediaType.PHOTO.getType()));
            ViewUtils.setVisible(viewHolder.buttonRotateLeft, !item.isEmpty() && editable && (mode == FlexMediaType.PHOTO.getType()));
            return reuseableView;
        }

        /**
         * Portal items not yet downloaded get the placeholder. For a local file the drawable is
         * rebuilt when it is null, is the placeholder, has a null or recycled bitmap, or is an
         * audio item whose button still shows the stop icon after recording ended.
         */
        protected void updateMediaPreview(ViewHolder viewHolder, int index) {
            MediaItem mediaItem = getItem(index);
            if (mediaItem.isFromPortal && !mediaItem.isDownloaded) {
                updatePreviewPage(getEmptyDrawable(), index);
            } else if (isMediaFileExists(index)) {
                Drawable currentDrawable = mediaItem.drawable;
                Drawable emptyDrawable = getEmptyDrawable();

                boolean isJustMadeAudio = mode == FlexMediaType.AUDIO.getType() && !isAudioRecording && viewHolder.buttonMain.getDrawable().equals(drawableAudioStop);

                boolean needUpdatePreview = false;
                if (currentDrawable instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) currentDrawable;
                    needUpdatePreview = bd.getBitmap() == null || bd.getBitmap().isRecycled();
                }

                if (currentDrawable == null || currentDrawable.equals(emptyDrawable) || isJustMadeAudio || needUpdatePreview) {
                    updatePreviewPage(makeMediaDrawable(getMediaFileToDisplay(index)), index);
                }
            }

        }

        /**
         * The status is decided by position, not by item content: an undownloaded portal item
         * shows a download prompt, the last position shows the capture slot for the mode, and any
         * other item shows play (photo mode hides both). While recording, every bound cover shows
         * stop and its item's timerValue.
         */
        protected void updateStatus(ViewHolder viewHolder, int index) {
            boolean isEmptyViewFlag = index == getCount() - 1;

            MediaItem item = getItem(index);
            boolean needDownloadFromCloudFlag = item.isFromPortal && !item.isDownloaded;
            if (needDownloadFromCloudFlag) {
                ViewUtils.setVisible(viewHolder.currentMediaStatus, true);
                viewHolder.currentMediaStatus.setText(getString(R.string.media_click_to_download_status));
                ViewUtils.setVisible(viewHolder.buttonMain, true);
                final Drawable drawable = getNotDownloadedDrawable();
                viewHolder.buttonMain.setImageDrawable(drawable);
                viewHolder.buttonMain.setBackgroundResource(R.drawable.ring_red);
            } else if (isEmptyViewFlag) {
                ViewUtils.setVisible(viewHolder.currentMediaStatus, true);
                ViewUtils.setVisible(viewHolder.buttonMain, true);
                viewHolder.buttonMain.setBackgroundResource(R.drawable.ring_brown);

                if (mode == FlexMediaType.PHOTO.getType()) {
                    viewHolder.buttonMain.setImageResource(R.drawable.ic_new_photo);
                    viewHolder.currentMediaStatus.setText(getString(R.string.media_no_photo));
                } else if (mode == FlexMediaType.AUDIO.getType()) {
                    ViewUtils.setVisible(viewHolder.buttonMain, true);
                    ViewUtils.setVisible(viewHolder.currentMediaStatus, true);
                    viewHolder.buttonMain.setImageResource(R.drawable.ic_new_audio);
                    ViewUtils.setVisible(viewHolder.timer, false);
                    viewHolder.currentMediaStatus.setText(getString(R.string.media_no_audio));
                } else if (mode == FlexMediaType.VIDEO.getType()) {
                    viewHolder.buttonMain.setImageResource(R.drawable.ic_new_video);
                    viewHolder.currentMediaStatus.setText(getString(R.string.media_no_video));
                }
            } else {
                boolean isPhotoMode = mode == FlexMediaType.PHOTO.getType();
                ViewUtils.setVisible(viewHolder.buttonMain, !isPhotoMode);
                ViewUtils.setVisible(viewHolder.currentMediaStatus, !isPhotoMode);
                if (!isPhotoMode) {
                    viewHolder.buttonMain.setBackgroundResource(R.drawable.ring_green);
                    viewHolder.buttonMain.setImageResource(R.drawable.ic_media_play);
                    viewHolder.currentMediaStatus.setText(getString(R.string.media_tap_to_play));
                }
            }

            if (isAudioRecording) {
                viewHolder.currentMediaStatus.setText(getString(R.string.media_tap_to_stop));
                viewHolder.buttonMain.setImageDrawable(drawableAudioStop);
                viewHolder.currentMediaStatus.invalidate();
                viewHolder.timer.setVisibility(View.VISIBLE);
                viewHolder.timer.setText(item.timerValue);
            }
        }

        /**
         * Delete acts only when the selected file exists, and it removes the item even if a file
         * could not be deleted. Edit starts the imported MainActivity with the file's path, URI
         * and name under REQUEST_EDIT_FILE. The rotate buttons turn the displayed file by plus or
         * minus 90.
         */
        private void setOnClickListeners(ViewHolder viewHolder) {
            viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    log.toInfo("'Delete' btn clicked");
                    if (isCurrentMediaFileExists()) {
                        if (!deleteCurrentMediaFile()) {
                            log.toError("Media file is was`nt deleted");
                        }
                        remove(coverFlow.getSelectedItemPosition());
                        updateViews();
                    }
                }
            });
            viewHolder.buttonEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    log.toInfo("'Edit' btn clicked");
                    final File photoFile = getCurrentMediaFileForEdit();
                    Uri uri = FileHelper.uriFromFile(MediaActivity.this, photoFile);
                    Intent intent = new Intent(MediaActivity.this, MainActivity.class);
                    intent.putExtra("photo_file_absolute_path", photoFile.getAbsolutePath());
                    intent.putExtra("photo_file_uri", uri);
                    intent.putExtra("photo_file_name", photoFile.getName());
                    startActivityForResult(intent, REQUEST_EDIT_FILE);
                }
            });
            viewHolder.buttonRotateRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    log.toInfo("'Rotate right' btn clicked");
                    new RotatePhotoTask(getCurrentMediaFileToDisplay().getName(), 90).execute();
                }
            });
            viewHolder.buttonRotateLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    log.toInfo("'Rotate left' btn clicked");
                    new RotatePhotoTask(getCurrentMediaFileToDisplay().getName(), -90).execute();
                }
            });
            viewHolder.buttonMain.setOnClickListener(new PreviewClickListener());
        }

        /**
         * Caches the cover's child views so reused covers skip repeated lookups.
         */
        final class ViewHolder {
            RelativeLayout buttonDelete, buttonEdit, buttonRotateRight, buttonRotateLeft;
            ImageButton buttonMain;
            ImageView preview;
            TextView currentMediaStatus, timer;
        }
    }

    /**
     * Selecting the last position while other items exist starts a capture, unless viewOnly is
     * set. With only the placeholder present nothing starts here, because onCreateWithoutMedia
     * handles that case.
     */
    final class PageChangeListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
            updateFileInfoTable(false);
            if (mediaAdapter.getCount() > 1 && index == mediaAdapter.getCount() - 1) {
                if (!viewOnly) {
                    MediaActivity.this.onButtonMakeNewMediaClick();
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Used both for taps on a cover and for the main button, so the two do the same thing.
     */
    final class PreviewClickListener implements View.OnClickListener, AdapterView.OnItemClickListener {
        @Override
        public void onClick(View view) {
            onMediaItemClick();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            onMediaItemClick();
        }

        /**
         * Decides in this order: download a portal item that is not yet local, open an existing
         * file in a viewer, or start a new capture.
         */
        private void onMediaItemClick() {
            MediaItem item = mediaAdapter.getItem(coverFlow.getSelectedItemPosition());
            log.toInfo(String.format("Media item click: %s", item.url));
            if (item.isFromPortal && !item.isDownloaded) {
                if (downloadAllowed()) {
                    startDownloadIfNotRunning(item);
                }
            } else if (isCurrentMediaFileExists()) {
                onButtonPreviewClick();
            } else {
                onButtonMakeNewMediaClick();
            }
        }

        /**
         * Refuses with a toast when the user lacks the DOWNLOAD_MEDIA feature, or when the current
         * connection type is not allowed for file transfers.
         */
        private boolean downloadAllowed() {
            if (!userProvider.isFeatureAllowed(Feature.DOWNLOAD_MEDIA)) {
                String error = l10n.getStringFor(R.string.error_media_download_is_not_available);
                toastProvider.showError(error);
                return false;
            }
            if (!Connectivity.isCurrentConnectionAllowedForFileTransfer(MediaActivity.this)) {
                toastProvider.showError(l10n.getStringFor(R.string.file_downloading_restricted_by_network_type));
                return false;
            }
            return true;
        }

        /**
         * The destination is named after the last path segment of the URL. onEvent compares that
         * name with originalFileName to find the item once the download completes.
         */
        private void startDownloadIfNotRunning(MediaItem item) {
            if (TextUtils.isEmpty(item.url)) {
                log.toError("No url for item");
                return;
            }

            UseCaseProvider provider = DependencyInjector.getInstance(UseCaseProvider.class);
            provider.getDownloader().enqueue(new DownloadRequest(
                    item.server
                    , item.url
                    , item.getFileNameForInfo()
                    , "Streamline media download"
                    , storageManager.getFile(StringUtils.getFileNameFromPath(item.url)), true, true));
        }

        /**
         * Opens the original file, not the edited one, with a wildcard MIME type. Read permission
         * on the content URI is granted to the viewer.
         */
        private void onButtonPreviewClick() {
            String mime = getMIMEByCurrentMode();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = MediaActivity.this.storageManager.getFile(MediaActivity.this.getCurrentMediaOriginalFileName());
            intent.setDataAndType(FileHelper.uriFromFile(MediaActivity.this, file), mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MediaActivity.this.startActivity(intent);
        }
    }

    /**
     * Rotates one file in the background. Names ending in SMALL_FILE_END are looked up in
     * TEMPORARY storage, all others in ORIGINAL.
     */
    final class RotatePhotoTask extends ProgressTaskDialog {
        String fileName;
        int degrees;

        public RotatePhotoTask(String fName, int degrees) {
            this.fileName = fName;
            this.degrees = degrees;
        }

        @Override
        protected void doInBackground() throws StatusException {
            log.toTrace(String.format("Rotation started for %s", fileName));
            StorageManager.FileType flexFileType;
            if (fileName.endsWith(SMALL_FILE_END)) {
                flexFileType = StorageManager.FileType.TEMPORARY;
            } else {
                flexFileType = StorageManager.FileType.ORIGINAL;
            }
            fileHelper.rotatePhoto(fileName, flexFileType, degrees);
        }

        @Override
        public void onCompleted() {
            log.toTrace(String.format("Rotation completed for %s", fileName));
            updatePreviewPage(makeMediaDrawable(getCurrentMediaFileToDisplay()));
            changeAngleForMediaFile(degrees);
            updateFileInfoTable(true);
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Applies each item's accumulated angle to its original file. It resets angle to 0 so the
     * descriptors in the result carry no pending rotation. Items whose file does not exist are
     * skipped.
     */
    final class FinalRotateTask extends ProgressTaskDialog {
        private final List<MediaItem> items;

        public FinalRotateTask(List<MediaItem> items) {
            this.items = items;
        }

        @Override
        protected void doInBackground() throws StatusException {
            for (final MediaItem item : items) {
                File file = storageManager.getFile(item.originalFileName);
                if (file == null || !file.exists()) {
                    continue;
                }
                String fileName = file.getName();
                log.toTrace(String.format("Rotation started for %s", fileName));
                fileHelper.rotatePhoto(fileName, StorageManager.FileType.ORIGINAL, item.angle);
                item.angle = 0;
                log.toTrace(String.format("Rotation completed for %s", fileName));
            }
        }

        @Override
        public void onCompleted() {
            log.toTrace("Final rotation completed");
            onFinalRotateTaskCompleted();
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Runs on its own thread to fetch one remote item's size over plain http. Whether the lookup
     * succeeds or fails, the finally block posts an info-table refresh to the UI thread.
     */
    final class GetSizeTask extends Thread {
        MediaItem item;

        public GetSizeTask(MediaItem item) {
            this.item = item;
        }

        public void run() {
            try {
                URL url = new URL("http", item.getServer(), item.getUrl());
                item.size = calculateFileSize(url);
            } catch (Exception e) {
                log.toError(e);
                item.gotSizeWithError = true;
            } finally {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFileInfoTable(false);
                    }
                });
            }
        }

        /**
         * Content length comes from a HEAD request and is -1 when the server sends none. The
         * connection is disconnected in every case.
         */
        private int calculateFileSize(URL url) throws IOException {
            HttpURLConnection connection = null;
            try {
                connection = connect(url, true);
                return connection.getContentLength();
            } catch (IOException e) {
                throw e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Sends the session for the item's server with the request. HEAD is used when only headers
         * are needed.
         */
        protected HttpURLConnection connect(URL url, boolean onlyHeadRequest) throws IOException {
            ConnectionHelper.Builder builder = new ConnectionHelper.Builder(log)
                    .to(url.getHost())
                    .withFile(url.getFile())
                    .withSession(userProvider.getSession(item.getServer()))
                    .byHttpMethod(onlyHeadRequest ? "HEAD" : "GET");
            return builder.connect();
        }
    }

    /**
     * Counts up from zero despite the field name. Each tick adds a second, e.g. the third tick
     * formats 3000 ms, stores it on the selected item, redraws, and reposts itself. Only
     * releaseRecorder's removeCallbacks ends the chain.
     */
    class UpdateSecondsRunnable implements Runnable {
        int countSecondsLeft = 0;

        public UpdateSecondsRunnable() {
        }

        public void run() {
            countSecondsLeft++;
            long ms = TimeUnit.SECONDS.toMillis(countSecondsLeft);
            String timerValue = Converter.toReadableMillis(ms);
            MediaItem item = mediaAdapter.getItem(coverFlow.getSelectedItemPosition());
            item.timerValue = timerValue;
            mediaAdapter.notifyDataSetChanged();
            secondsWatcherHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Holds the item's display state (drawable, cached info, size, timer) alongside the descriptor
     * fields copied from MediaFileDescriptor.
     */
    class MediaItem {
        Drawable drawable;
        Map<String, String> fileInfo;
        int size;
        String timerValue;
        boolean gotSizeWithError = false;
        int id;
        String server;
        String originalFileName;
        String smallTempThumbnail;
        String editedFileName;
        boolean isFromPortal;
        boolean isDownloaded;
        boolean isSync;
        int angle;
        String url;
        String previewUrl;

        public MediaItem() {
        }

        public MediaItem(MediaFileDescriptor mfd) {
            id = mfd.getId();
            server = mfd.getServer();
            originalFileName = mfd.getOriginalFileName();
            smallTempThumbnail = mfd.getSmallFileName();
            editedFileName = mfd.getEditedFileName();
            isFromPortal = mfd.isFromPortal();
            isDownloaded = mfd.isDownloaded();
            isSync = mfd.isSync();
            angle = mfd.getAngle();
            url = mfd.getUrl();
            previewUrl = mfd.getPreviewUrl();
        }

        /**
         * An item counts as empty when it has no drawable or still shows the shared placeholder.
         */
        public boolean isEmpty() {
            return drawable == null || drawable.equals(emptyDrawable);
        }

        /**
         * Prefers the edited file, then the thumbnail from TEMPORARY storage, then the original
         * only when no thumbnail name exists. Returns null when the item has no names at all.
         */
        public File getFileToDisplay() {
            if (TextUtils.isEmpty(editedFileName)) {
                if (TextUtils.isEmpty(smallTempThumbnail) && !TextUtils.isEmpty(originalFileName)) {
                    return storageManager.getFile(originalFileName);
                } else if (!TextUtils.isEmpty(smallTempThumbnail)) {
                    return storageManager.getFile(smallTempThumbnail, StorageManager.FileType.TEMPORARY);
                } else {
                    return null;
                }
            }
            return storageManager.getFile(editedFileName);
        }

        public File getFileToEdit() {
            if (TextUtils.isEmpty(editedFileName)) {
                return storageManager.getFile(originalFileName);
            }
            return storageManager.getFile(editedFileName);
        }

        public String getFileNameForInfo() {
            if (TextUtils.isEmpty(editedFileName)) {
                return originalFileName;
            }
            return editedFileName;
        }

        /**
         * Only descriptor fields are carried over. drawable, fileInfo, size and timerValue are
         * lost across saved state and the result.
         */
        public MediaFileDescriptor toMediaFileDescriptor() {
            MediaFileDescriptor mfd = new MediaFileDescriptor(id);
            mfd.setOriginalFileName(originalFileName);
            mfd.setSmallFileName(smallTempThumbnail);
            mfd.setEditedFileName(editedFileName);
            mfd.setAngle(angle);
            mfd.setFromPortal(isFromPortal);
            mfd.setDownloaded(isDownloaded);
            mfd.setUrl(server, url);
            mfd.setSync(isSync);
            mfd.setPreviewUrl(server, previewUrl);
            return mfd;
        }

        public String getUrl() {
            return url;
        }

        public String getServer() {
            return server;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }
    }

    /**
     * Builds the launch intent. editable and canDelete default to true. Without a source the media
     * extra is omitted, so the activity takes the without-media path and starts a capture at once.
     */
    public static class IntentBuilder {
        private Context context;
        private boolean multiMedia;
        private boolean signature;
        private boolean editable = true;
        private boolean canDelete = true;
        private boolean viewOnly = false;
        private int startPosition = 0;
        private FlexMediaType type;
        private ArrayList<MediaFileDescriptor> mediaSource;

        public IntentBuilder(Context context, FlexMediaType type) {
            this.context = context;
            this.type = type;
        }

        public IntentBuilder setMultiMedia(boolean multiMedia) {
            this.multiMedia = multiMedia;
            return this;
        }

        public IntentBuilder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public IntentBuilder setCanDelete(boolean canDelete) {
            this.canDelete = canDelete;
            return this;
        }

        public IntentBuilder setViewOnly(boolean viewOnly) {
            this.viewOnly = viewOnly;
            return this;
        }

        public IntentBuilder setStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public IntentBuilder setSignature(boolean signature) {
            this.signature = signature;
            return this;
        }

        /**
         * Creates the list on first use. setSource replaces it with the caller's list object.
         */
        public IntentBuilder addSource(MediaFileDescriptor media) {
            if (mediaSource == null) {
                mediaSource = new ArrayList<>();
            }

            mediaSource.add(media);
            return this;
        }

        public IntentBuilder setSource(ArrayList<MediaFileDescriptor> mediaSource) {
            this.mediaSource = mediaSource;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, MediaActivity.class);
            intent.putExtra(EXTRA_MODE, type.getType());
            intent.putExtra(EXTRA_MULTI_MEDIA, multiMedia);
            intent.putExtra(EXTRA_EDITABLE, editable);
            intent.putExtra(EXTRA_CAN_DELETE, canDelete);
            intent.putExtra(EXTRA_VIEW_ONLY, viewOnly);
            intent.putExtra(EXTRA_START_POSITION, startPosition);
            intent.putExtra(EXTRA_SIGNATURE, signature);


            if (mediaSource != null) {
                intent.putParcelableArrayListExtra(EXTRA_MEDIA_SOURCE_ARRAY, mediaSource);
            }
            return intent;
        }
    }

    /**
     * Consumes every touch event that reaches the cover flow itself, so in single-media mode it
     * cannot be swiped.
     */
    private static class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }
}
