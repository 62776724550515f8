package com.lanberix.gallery.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.isseiaoki.simplecropview.CropImageView;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.Mode;
import com.lanberix.gallery.R;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.gallery.presenter.GalleryPresenter;
import com.lanberix.gallery.presenter.GalleryPresenterImpl;
import com.lanberix.gallery.util.ViewUtils;
import com.lanberix.gallery.util.keyboard_height.KeyboardHeightObserver;
import com.lanberix.gallery.util.keyboard_height.KeyboardHeightProvider;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.Logger;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.SizeSelector;
import com.otaliastudios.cameraview.SizeSelectors;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GalleryActivity extends AppCompatActivity implements GalleryView, View.OnClickListener, GalleryAdapter.GalleryListener, Toolbar.OnMenuItemClickListener, KeyboardHeightObserver {
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    static final String KEY_PHOTO_QUALITY = "gallery_photo_quality";

    /**
     * Preference key for the largest picture area the camera may pick; getPhotoMaxArea reads it
     * with a default of -1, which leaves the camera's own picture size in place.
     */
    static final String KEY_PHOTO_MAX_AREA = "gallery_photo_max_area";

    /**
     * Shared by the whole class, including the static GalleryCameraLogger, which has no outer
     * instance to reach.
     */
    static final Logger log = LoggerFactory.getLogger(GalleryActivity.class);

    ///////////////////////////////////////////////////////////////////////////
    // Views
    ///////////////////////////////////////////////////////////////////////////
    CoordinatorLayout coordinatorLayout;
    Toolbar toolbar;
    ViewPager viewPager;
    View toolbarProgress;
    CameraView cameraView;
    FloatingActionButton fab;
    View settingsView;
    MotionView motionView;
    PaintView paintView;
    View sizePicker;
    View lineStylePicker;
    View toolPicker;
    CropImageView cropView;
    CrystalSeekbar seekbarQuality;
    TextView qualityValue;
    RadioGroup radioPhotoSize;
    View chronometerContainer;
    ImageView buttonFlash;
    Chronometer chronometer;

    View buttonUndo;
    View buttonRedo;
    View buttonClean;
    ImageView buttonStrokeSize;
    ImageView buttonLineStyle;
    ImageView buttonColor;
    View buttonPaint;
    ImageView buttonTool;
    View buttonCrop;
    View buttonPlay;
    View buttonDelete;
    View buttonFlashContainer;

    ///////////////////////////////////////////////////////////////////////////
    // Logic components
    ///////////////////////////////////////////////////////////////////////////
    GalleryPresenter presenter;
    // The bundle the activity was started with, saved again as is until the presenter exists.
    Bundle startState;
    /**
     * Null until showItems runs or the first addNewItem creates it; back handling, removal and
     * bitmap lookups check or assume it accordingly.
     */
    GalleryAdapter adapter;
    SeekBarListener seekBarListener;
    EventsListener eventsListener;
    /**
     * Set by the presenter through setMode; photo and video decide the session type, permission
     * checks, FAB icon and which flash value counts as on.
     */
    Mode mode;

    ///////////////////////////////////////////////////////////////////////////
    // UI components
    ///////////////////////////////////////////////////////////////////////////
    private Snackbar snackbar;
    /**
     * Created in onCreate, started from a posted runnable, observed only between onResume and
     * onPause and closed in onDestroy.
     */
    private KeyboardHeightProvider keyboardHeightProvider;


    ///////////////////////////////////////////////////////////////////////////
    // Extra parameters
    ///////////////////////////////////////////////////////////////////////////
    boolean signature = false;
    /**
     * Name of the private preferences file that holds the photo quality and maximum area keys.
     */
    static final String PREFS_NAME = "gallery_prefs";

    ///////////////////////////////////////////////////////////////////////////
    // Activity implementation
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Null is passed so the framework restores no saved view or fragment state on its own; the
        // bundle is kept in startState and handed to the presenter later instead.
        super.onCreate(null);
        // On a fresh start the intent extras stand in for the saved state, so onSaveInstanceState
        // can replay them if the activity is recreated before the presenter exists.
        startState = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // Routes the camera library's log output into this class's logger through
        // GalleryCameraLogger.
        CameraLogger.registerLogger(new GalleryCameraLogger());
        setContentView(R.layout.activity_gallery);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        cameraView = findViewById(R.id.cameraView);
        // Pinch zooms and tap focuses with a visible marker; these mappings are set once and hold
        // for every later camera session.
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER);

        toolbarProgress = findViewById(R.id.toolbarProgress);
        motionView = findViewById(R.id.motionView);
        paintView = findViewById(R.id.paintView);
        paintView.setPaintStrokeWidth(getResources().getDimensionPixelSize(R.dimen.size2));
        cropView = findViewById(R.id.cropView);
        settingsView = findViewById(R.id.settingsView);
        sizePicker = findViewById(R.id.sizePicker);
        lineStylePicker = findViewById(R.id.lineTypePicker);
        toolPicker = findViewById(R.id.toolPicker);
        seekbarQuality = findViewById(R.id.seekBarQuality);
        radioPhotoSize = findViewById(R.id.radioPhotoSize);
        qualityValue = findViewById(R.id.qualityValue);
        chronometerContainer = findViewById(R.id.chronometerContainer);
        chronometer = findViewById(R.id.chronometer);

        // The init helpers must run before the presenter runnable below, because the presenter
        // calls back into initViews and showItems, which use the toolbar, buttons, pager and FAB
        // set here.
        initToolbar();
        initButtons();
        initViewPager();
        initFAB();

        // Starting the provider is posted to the layout so it runs after the content view has been
        // attached.
        keyboardHeightProvider = new KeyboardHeightProvider(this);
        coordinatorLayout.post(new Runnable() {
            @Override
            public void run() {
                keyboardHeightProvider.start();
            }
        });

        // The presenter is only assigned inside this runnable, so any code that dereferences
        // presenter relies on it having run first.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                presenter = new GalleryPresenterImpl(GalleryActivity.this);
                // The presenter gets the original savedInstanceState, which is null on a fresh
                // start, not the intent extras kept in startState.
                presenter.onViewCreated(savedInstanceState);

                // Without a consumer the activity finishes, but the presenter has already been
                // created and told the view exists; the second check keeps the consumer calls from
                // running on null.
                if (Gallery.consumer == null) {
                    log.toError("No consumer, finish Gallery");
                    finish();
                }

                if (Gallery.consumer != null) {
                    Gallery.consumer.onGalleryShow(GalleryActivity.this);
                    Gallery.consumer.setFragmentManager(getSupportFragmentManager());
                }


            }
        };

        // A fresh start creates the presenter on the next pass of the main loop; a recreated
        // activity waits four seconds first, and meanwhile onSaveInstanceState replays startState.
        if (savedInstanceState == null) {
            viewPager.post(r);
        } else {
            viewPager.postDelayed(r, TimeUnit.SECONDS.toMillis(4));
        }
    }

    /**
     * Initializes toolbar.
     */
    void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.gallery);
        toolbar.setOnMenuItemClickListener(this);
    }

    /**
     * Initializes buttons
     */
    void initButtons() {
        buttonUndo = findViewById(R.id.buttonUndo);
        buttonUndo.setOnClickListener(this);

        buttonRedo = findViewById(R.id.buttonRedo);
        buttonRedo.setOnClickListener(this);

        buttonClean = findViewById(R.id.buttonClean);
        buttonClean.setOnClickListener(this);

        buttonStrokeSize = findViewById(R.id.buttonStrokeSize);
        buttonStrokeSize.setOnClickListener(this);

        buttonLineStyle = findViewById(R.id.buttonLineStyle);
        buttonLineStyle.setOnClickListener(this);

        buttonColor = findViewById(R.id.buttonColor);
        buttonColor.setOnClickListener(this);
        // Gives the color indicator its starting red, which matches the red that startDraw later
        // applies to the motion view.
        setColorIndicatorColor(Color.RED);

        buttonPaint = findViewById(R.id.buttonPaint);
        buttonPaint.setOnClickListener(this);

        buttonTool = findViewById(R.id.buttonTool);
        buttonTool.setOnClickListener(this);

        buttonCrop = findViewById(R.id.buttonCrop);
        buttonCrop.setOnClickListener(this);

        buttonPlay = findViewById(R.id.buttonPlay);
        buttonPlay.setOnClickListener(this);

        buttonDelete = findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(this);

        buttonFlashContainer = findViewById(R.id.buttonFlashContainer);
        buttonFlashContainer.setOnClickListener(this);

        // The flash icon has no listener of its own; taps are handled by its container, and this
        // view only shows the on or off image.
        buttonFlash = findViewById(R.id.buttonFlash);
    }

    /**
     * Initializes view pager.
     */
    void initViewPager() {
        viewPager = findViewById(R.id.viewPager);
        // Keeps the title and the per-item buttons in step with the page the user swipes to.
        viewPager.addOnPageChangeListener(new GalleryItemChangeListener());
    }

    /**
     * Initializes fab.
     */
    void initFAB() {
        fab = findViewById(R.id.fab);
    }

    @Override
    public void onBackPressed() {
        log.toInfo("Back button click");
        // With no adapter or no items there is nothing to edit or cancel, so the default back
        // behaviour runs at once.
        if (adapter == null || adapter.getCount() == 0) {
            super.onBackPressed();
            return;
        }

        // Any open overlay means the user is capturing or editing; back then cancels that mode
        // instead of leaving the screen.
        if (paintView.getVisibility() == View.VISIBLE ||
                motionView.getVisibility() == View.VISIBLE ||
                cameraView.getVisibility() == View.VISIBLE ||
                cropView.getVisibility() == View.VISIBLE ||
                settingsView.getVisibility() == View.VISIBLE) {
            //cancel
            eventsListener.cancel();
            // The cancel flag stays set until showCameraViewInternal resets it, so a picture or
            // video that arrives after this point is dropped even though the camera is already
            // hidden.
            restoreViewsDefaultState(); //restore state if need pressed hw back button
            // A running chronometer means video is being recorded; recording is stopped and the
            // flash switched off so the torch is not left lit.
            if (chronometer.isStarted()) {
                chronometer.stop();
                cameraView.stopCapturingVideo();
                turnOffFlash();
            }
            return;
        }
        // When nothing is open, the presenter decides whether leaving is allowed; if it refuses,
        // back is swallowed.
        if (presenter.canNavigateBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Restores views default state.
     */
    @Override
    public void restoreViewsDefaultState() {
        //restore UI state
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because the presenter may call this from another thread;
                // every overlay is hidden before the pager comes back.
                motionView.setVisibility(View.GONE);
                paintView.setVisibility(View.GONE);
                sizePicker.setVisibility(View.GONE);
                lineStylePicker.setVisibility(View.GONE);
                toolPicker.setVisibility(View.GONE);
                settingsView.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
                cropView.setVisibility(View.GONE);

                // Moves the FAB back to the bottom-end corner; showCameraViewInternal centers it
                // at the bottom while the camera is open.
                CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                p.gravity = Gravity.END | Gravity.BOTTOM;
                fab.setLayoutParams(p);
                // changeFabIcon always shows the FAB, so the canCreate check has to come after it
                // to hide the button again when creating is not allowed.
                changeFabIcon(R.drawable.ic_plus_white_24dp);
                if (presenter.canCreate()) {
                    fab.show();
                } else {
                    fab.hide();
                }

                toolbar.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                // The item buttons are only refreshed when items exist; with an empty adapter they
                // keep whatever visibility they had.
                if (adapter != null && adapter.getCount() > 0) {
                    //show toolbar buttons
                    updateButtons(viewPager.getCurrentItem());
                }

                buttonRedo.setVisibility(View.GONE);
                buttonUndo.setVisibility(View.GONE);
                buttonClean.setVisibility(View.GONE);
                buttonStrokeSize.setVisibility(View.GONE);
                buttonLineStyle.setVisibility(View.GONE);
                buttonTool.setVisibility(View.GONE);
                buttonColor.setVisibility(View.GONE);

                chronometerContainer.setVisibility(View.GONE);
                buttonFlashContainer.setVisibility(View.GONE);

                // Called last so the presenter sees the default layout already in place.
                presenter.onRestoredDefaultViews();
            }
        });
    }

    /**
     * Hiding and showing around the image swap makes the icon change take effect through the FAB's
     * own show animation, and leaves the FAB visible afterwards whatever its state before.
     */
    public void changeFabIcon(final @DrawableRes int drawableRes) {
        fab.hide();
        fab.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
        fab.show();
    }

    /**
     * Resume camera view.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The camera is restarted only if it was open when the activity paused and the permission
        // for the current mode is still granted, for example after the user revoked it in
        // settings.
        if (cameraView.getVisibility() == View.VISIBLE
                && canResumeCameraView()) {
            cameraView.start();
        }

        // The observer is attached only while resumed; onPause removes it so keyboard changes are
        // not delivered to a paused screen.
        keyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    /**
     * Photo mode needs only the camera permission check; video mode uses the wider camera-view
     * check; any other mode, including null, returns false.
     */
    private boolean canResumeCameraView() {
        return (mode == Mode.PHOTO && PermissionHelper.INSTANCE.accessCameraPermissionsGranted(this))
            || (mode == Mode.VIDEO && PermissionHelper.INSTANCE.accessCameraViewPermissionsGranted(this));
    }

    /**
     * Stop camera view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the camera unconditionally is harmless when it is hidden and releases it
        // whenever the screen leaves the foreground.
        cameraView.stop();
        keyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks guard against onCreate having failed before these fields were assigned.
        if (cameraView != null) {
            cameraView.destroy();
        }

        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.close();
        }

        if (Gallery.consumer != null) {
            Gallery.consumer.setDownloadListener(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored here.
        if (requestCode == PermissionRequestCode.GALLERY_ACTIVITY__CAMERA_VIEW.ordinal()) {
            handleCameraViewPermissionResult(permissions, grantResults);
        }
    }

    private void handleCameraViewPermissionResult(String[] permissions, int[] grantResults) {
        // On full grant the camera is shown and started; otherwise the dialog depends on whether
        // the system would still show a rationale, which is false once the user has chosen not to
        // be asked again.
        if (PermissionHelper.INSTANCE.allPermissionsGranted(grantResults)) {
            showCameraViewInternal(mode);
            cameraView.start();
        } else if (PermissionUtils.INSTANCE.shouldShowRequestPermissionRationale(this, permissions)) {
            showRequiredPermissionDialog(grantResults);
        } else {
            showAllowPermissionDialog(grantResults);
        }
    }

    // TODO: maybe need to create separate presenter?
    private void showRequiredPermissionDialog(int[] grantResults) {
        int messageResId = getRequiredPermissionMessageResId(grantResults);
        if (Gallery.consumer != null) {
            // Both dialogs leave the screen on cancel only when the gallery has no items, since an
            // empty gallery has nothing else to show.
            Gallery.consumer.showRequiredPermissionDialog(messageResId, new Gallery.DialogListener() {
                @Override
                public void onOk() {
                    // Ok asks for the permission again through the same path as the FAB, so a
                    // grant lands back in handleCameraViewPermissionResult.
                    showCameraView(mode);
                }

                @Override
                public void onCancel() {
                    if (!presenter.hasItems()) {
                        navigateBack();
                    }
                }
            });
        }
    }

    private int getRequiredPermissionMessageResId(int[] grantResults) {
        // Expects at least one result. A single result, or a granted second entry, selects the
        // camera text; for example [denied, granted] gives the camera message, [granted, denied]
        // the microphone message and [denied, denied] the combined one.
        if (grantResults.length == 1 || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            return R.string.gallery_required_camera_permission;

        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return R.string.gallery_required_microphone_permissions;

        } else {
            return R.string.gallery_required_camera_and_microphone_permissions;
        }
    }

    private void showAllowPermissionDialog(int[] grantResults) {
        int messageResId = getAllowPermissionMessageResId(grantResults);
        if (Gallery.consumer != null) {
            // Used when the system will no longer prompt, so the consumer's dialog points the user
            // to the app settings instead.
            Gallery.consumer.showAllowPermissionInSettingsDialog(this, messageResId, new Gallery.DialogOnCancelListener() {
                @Override
                public void onCancel() {
                    if (!presenter.hasItems()) {
                        navigateBack();
                    }
                }
            });
        }
    }

    private int getAllowPermissionMessageResId(int[] grantResults) {
        // Same selection as getRequiredPermissionMessageResId, applied to the settings-dialog
        // texts.
        if (grantResults.length == 1 || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            return R.string.gallery_allow_camera_permission;

        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return R.string.gallery_allow_microphone_permissions;

        } else {
            return R.string.gallery_allow_camera_and_microphone_permissions;
        }
    }

    /**
     * Sets current mode.
     */
    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Show gallery items
     *
     * @param initialItems
     */
    @Override
    public void showItems(ArrayList<GalleryItem> initialItems, int currentItem) {
        // Replaces any previous adapter, so items added earlier through addNewItem are dropped in
        // favour of this list.
        adapter = new GalleryAdapter(this, getSupportFragmentManager(), initialItems);
        viewPager.setAdapter(adapter);
        // An out-of-range start index leaves the pager on its default page; the position is then
        // read back from the pager so title and buttons match what is shown.
        if (currentItem < adapter.getCount()) {
            viewPager.setCurrentItem(currentItem);
        }
        int initialPosition = viewPager.getCurrentItem();
        updateToolbarTitle(initialPosition);
        updateButtons(initialPosition);
    }

    /**
     * Updates toolbar title.
     */
    void updateToolbarTitle(int pos) {
        // Positions are zero-based, so page 2 of 5 items shows "3 of 5"; an empty adapter shows
        // the no-media text instead.
        if (adapter.getCount() > 0) {
            toolbar.setTitle(String.format("%d of %d", pos + 1, adapter.getCount()));
        } else {
            toolbar.setTitle(getResources().getText(R.string.no_media));
        }
    }

    /**
     * Updates buttons visibility depends of current item type
     *
     * @param pos
     */
    void updateButtons(final int pos) {
        // Each button follows the presenter's answer for the item at pos; this needs the presenter
        // to exist.
        buttonDelete.setVisibility(presenter.canDelete(pos) ? View.VISIBLE : View.GONE);
        buttonPaint.setVisibility(presenter.canPaint(pos) ? View.VISIBLE : View.GONE);
        buttonCrop.setVisibility(presenter.canCrop(pos) ? View.VISIBLE : View.GONE);
        buttonPlay.setVisibility(presenter.canPlay(pos) ? View.VISIBLE : View.GONE);
    }

    /**
     * Initializes views.
     *
     * @param mode
     */
    @Override
    public void initViews(final Mode mode) {
        // Every editing button starts hidden; startDraw, startFreePaint and onToolClick reveal the
        // ones each mode needs.
        buttonTool.setVisibility(View.GONE);
        buttonRedo.setVisibility(View.GONE);
        buttonUndo.setVisibility(View.GONE);
        buttonClean.setVisibility(View.GONE);
        buttonStrokeSize.setVisibility(View.GONE);
        buttonLineStyle.setVisibility(View.GONE);
        buttonColor.setVisibility(View.GONE);


        //initialize Events Listener
        eventsListener = new EventsListener();
        // The events listener must exist before the camera is shown, since showCameraViewInternal
        // and onBackPressed call reset and cancel on it.
        cameraView.addCameraListener(this.eventsListener);

        if (presenter.canCreate()) {
            fab.show();
        } else {
            fab.hide();
        }
        fab.setOnClickListener(new FABClickListener());

        // The seekbar listener is seeded with the stored quality so its field matches the
        // preference before the user moves the bar.
        int photoQuality = getPhotoQuality();
        seekBarListener = new SeekBarListener();
        seekBarListener.quality = photoQuality;
        seekbarQuality.setOnSeekbarChangeListener(seekBarListener);

    }

    int getPhotoQuality() {
        SharedPreferences preferences = getPreferences();
        // Returns 80 when no quality has been stored yet; the value is passed unchanged to the
        // camera as JPEG quality.
        return preferences.getInt(KEY_PHOTO_QUALITY, 80);
    }

    int getPhotoMaxArea() {
        SharedPreferences preferences = getPreferences();
        // A value of -1 when unset; showCameraViewInternal applies a size limit only for values
        // above zero.
        return preferences.getInt(KEY_PHOTO_MAX_AREA, -1);
    }

    SharedPreferences getPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Passes current bitmap from PaintView to presenter as edited item.
     */
    void savePaintViewBitmap() {
        // The edited bitmap is attributed to the page currently shown, so the pager must not move
        // between opening the editor and saving.
        presenter.onItemEdited(paintView.getBitmap(), viewPager.getCurrentItem());
    }

    /**
     * Passes current bitmap from motion view to presenter as edited item.
     */
    void saveMotionViewBitmap() {
        presenter.onItemEdited(motionView.getBitmap(), viewPager.getCurrentItem());
    }

    /**
     * Passes cropped bitmap to presenter as edited item.
     */
    void saveCrop() {
        presenter.onItemEdited(cropView.getCroppedBitmap(), viewPager.getCurrentItem());

    }

    /**
     * Shows camera view to make new photo or video.
     */
    void showCameraView(final Mode mode) {
        // Photo and video use different permission sets; any other mode does nothing.
        if (mode == Mode.PHOTO) {
            requestCameraPermissionAndShowCameraView();
        } else if (mode == Mode.VIDEO) {
            requestCameraViewPermissionsAndShowCameraView();
        }
    }

    private void requestCameraPermissionAndShowCameraView() {
        // When granted the camera opens at once; otherwise the system prompt is shown and the
        // result returns through onRequestPermissionsResult with the same request code.
        if (PermissionHelper.INSTANCE.accessCameraPermissionsGranted(this)) {
            showCameraViewInternal(mode);
            cameraView.start();
        } else {
            PermissionHelper.INSTANCE.requestCameraPermission(this, PermissionRequestCode.GALLERY_ACTIVITY__CAMERA_VIEW.ordinal());
        }
    }

    private void requestCameraViewPermissionsAndShowCameraView() {
        if (PermissionHelper.INSTANCE.accessCameraViewPermissionsGranted(this)) {
            showCameraViewInternal(mode);
            cameraView.start();
        } else {
            PermissionHelper.INSTANCE.requestCameraViewPermission(this, PermissionRequestCode.GALLERY_ACTIVITY__CAMERA_VIEW.ordinal());
        }
    }

    private void showCameraViewInternal(final Mode mode) {
        // The pager is made invisible rather than gone, keeping its measured size for
        // getGalleryWidth and getGalleryHeight.
        viewPager.setVisibility(View.INVISIBLE);
        toolbar.setVisibility(View.GONE);
        // Clearing the cancel flag lets pictures and videos from this session reach the presenter.
        eventsListener.reset();
        buttonCrop.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.GONE);
        buttonPaint.setVisibility(View.GONE);
        buttonTool.setVisibility(View.GONE);
        buttonRedo.setVisibility(View.GONE);
        buttonUndo.setVisibility(View.GONE);
        buttonClean.setVisibility(View.GONE);
        buttonStrokeSize.setVisibility(View.GONE);
        buttonLineStyle.setVisibility(View.GONE);
        buttonColor.setVisibility(View.GONE);

        // The FAB is centered at the bottom while the camera is open; restoreViewsDefaultState
        // moves it back.
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        fab.setLayoutParams(p);

        switch (mode) {
            case PHOTO:
                cameraView.setSessionType(SessionType.PICTURE);
                // Quality and maximum area are read from preferences each time the camera opens,
                // so a change on the seekbar applies to the next session.
                int quality = getPhotoQuality();
                cameraView.setJpegQuality(quality);
                int maxArea = getPhotoMaxArea();
                // With the default of -1 no selector is set, and the camera keeps its current
                // picture size.
                if (maxArea > 0) {
                    SizeSelector selector = SizeSelectors.maxArea(maxArea);
                    cameraView.setPictureSize(selector);
                }
                changeFabIcon(R.drawable.ic_camera_iris_white_24dp);
                break;
            case VIDEO:
                cameraView.setSessionType(SessionType.VIDEO);
                changeFabIcon(R.drawable.ic_video_white_24dp);
                break;
        }
        cameraView.setPlaySounds(false);
        // The icon reflects the camera's current flash value, which can carry over from an earlier
        // session.
        buttonFlash.setImageResource(cameraView.getFlash() == Flash.ON ?
                R.drawable.ic_flash_white_24dp : R.drawable.ic_flash_off_white_24dp);

        cameraView.setVisibility(View.VISIBLE);
        buttonFlashContainer.setVisibility(View.VISIBLE);
    }


    @Override
    public void addNewItem(final GalleryItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first item creates the adapter with a one-element list; later items are
                // appended, and the pager always jumps to the last page without animation.
                if (adapter == null) {
                    List<GalleryItem> initialItems = new ArrayList<>(5);
                    initialItems.add(item);
                    adapter = new GalleryAdapter(GalleryActivity.this, getSupportFragmentManager(), initialItems);
                    viewPager.setAdapter(adapter);
                } else {
                    adapter.add(item);
                }
                // Zero-based, so after adding a third item the pager moves to position 2 and the
                // title reads "3 of 3".
                int position = adapter.getCount() - 1;
                viewPager.setCurrentItem(position, false);
                updateToolbarTitle(position);
                updateButtons(position);
            }
        });
    }


    @Override
    public void addNewItem(int position, GalleryItem item) {
        // Unlike the single-argument overload, this one neither switches to the UI thread nor
        // creates an adapter, so it needs an existing adapter and a caller on the main thread.
        adapter.add(position, item);
        viewPager.setCurrentItem(position, false);
        updateToolbarTitle(position);
        updateButtons(position);
    }

    @Override
    public void finish(int resultCode, Intent data) {
        // The result must be set before finish so it is delivered to the caller.
        setResult(resultCode, data);
        finish();
    }

    /**
     * Returns is snackbar queue or shown.
     *
     * @return
     */
    @Override
    public boolean isSnackbarShown() {
        // False before the first snackbar has been made.
        return snackbar != null && snackbar.isShownOrQueued();
    }

    /**
     * Shows snackbar.
     */
    @Override
    public void showSnackbar(String message, String actionBtn, View.OnClickListener listener) {
        // A new snackbar replaces the reference each time; actionBtn must be non-null because it
        // is upper-cased before use.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT)
                .setAction(actionBtn.toUpperCase(), listener);
        snackbar.show();
    }

    public void hideSnackbar() {
        // The reference is cleared only when a snackbar was actually dismissed.
        if (isSnackbarShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Returns zero based item position.
     *
     * @return
     */
    @Override
    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * Removes item from adapter.
     *
     * @param removedItemPosition
     */
    @Override
    public void removeItem(int removedItemPosition) {
        // After removal the same index is kept if it still exists, otherwise the new last item is
        // shown.
        adapter.remove(removedItemPosition);
        if (adapter.getCount() > 0) {
            // Example: with 3 items, removing index 2 leaves 2 items, so position 1 is shown;
            // removing index 0 keeps position 0.
            int pos = removedItemPosition < adapter.getCount() ? removedItemPosition : adapter.getCount() - 1;
            viewPager.setCurrentItem(pos, true);
            updateToolbarTitle(pos);
            updateButtons(pos);
        } else {
            // With no items left, the title shows the no-media text and the presenter is asked
            // about the old, now empty, position.
            updateToolbarTitle(0);
            updateButtons(removedItemPosition);
        }
    }

    /**
     * Shows toolbar progress.
     */
    @Override
    public void showToolbarProgress() {
        // Posted to the UI thread so the presenter may call it from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbarProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hide toolbar progress.
     */
    @Override
    public void hideToolbarProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbarProgress.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void startMakeNewMedia(Mode mode) {
        switch (mode) {
            case PHOTO:
                // In signature mode a new photo is a blank drawing surface instead of a camera
                // capture.
                if (signature) {
                    startFreePaint(true);
                } else {
                    showCameraView(Mode.PHOTO);
                }
                break;

            case VIDEO:
                showCameraView(Mode.VIDEO);
                break;
        }
    }

    /**
     * Reloads view with specified position.
     *
     * @param pos
     */
    @Override
    public void reload(final int pos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread; the adapter decides how to redraw the page at pos.
                adapter.reload(pos);
            }
        });
    }

    @Override
    public void reload(final GalleryItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The buttons are refreshed after the reload because the item's allowed actions
                // may have changed.
                adapter.reload(item);
                updateButtons(viewPager.getCurrentItem());
            }
        });
    }

    @Override
    public void hideFAB() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fab.hide();
            }
        });
    }

    @Override
    public void showFABIfHidden() {
        // The visibility check itself runs on the calling thread; only the show call is posted.
        if (fab.getVisibility() == View.GONE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.show();
                }
            });
        }
    }

    /**
     * Switches signature mode; in signature mode black paint color is used.
     */
    @Override
    public void asSignature(boolean isSignature) {
        // Only true sets black on the paint view and the color indicator; passing false leaves the
        // current colors as they are.
        signature = isSignature;
        if (signature) {
            paintView.setPaintFillColor(Color.BLACK);
            paintView.setPaintStrokeColor(Color.BLACK);
            setColorIndicatorColor(Color.BLACK);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once the presenter exists it owns the saved state; before that the bundle from onCreate
        // is copied through unchanged so a second recreation still has it.
        if (presenter != null) {
            presenter.saveState(outState);
        } else if (startState != null) {
            outState.putAll(startState);
        }
    }

    @Override
    public void onClick(View view) {
        // Undo and redo act on the paint view when it is visible and otherwise on the motion view.
        if (view.getId() == R.id.buttonUndo) {
            log.toInfo("Undo btn click");
            if (paintView.getVisibility() == View.VISIBLE) {
                paintView.undo();
            } else {
                motionView.undo();
            }
        } else if (view.getId() == R.id.buttonRedo) {
            log.toInfo("Redo btn click");
            if (paintView.getVisibility() == View.VISIBLE) {
                paintView.redo();
            } else {
                motionView.redo();
            }
        } else if (view.getId() == R.id.buttonPaint) {
            log.toInfo("Paint menu btn click");
            // The motion view is cleared before startDraw so strokes from an earlier edit do not
            // carry over.
            motionView.clear();
            startDraw();
        } else if (view.getId() == R.id.buttonTool) {
            log.toInfo("Tool menu btn click");
            // Each picker toggles its own visibility and closes the other two, so at most one
            // picker is open at a time.
            if (toolPicker.getVisibility() == View.VISIBLE) {
                toolPicker.setVisibility(View.GONE);
            } else {
                toolPicker.setVisibility(View.VISIBLE);
            }
            sizePicker.setVisibility(View.GONE);
            lineStylePicker.setVisibility(View.GONE);
        } else if (view.getId() == R.id.buttonCrop) {
            log.toInfo("Crop btn click");
            startCrop();
        } else if (view.getId() == R.id.buttonPlay) {
            log.toInfo("Play btn click");
            startPlay();
        } else if (view.getId() == R.id.buttonClean) {
            log.toInfo("Clean btn click");
            // Clean redraws the base image first: a blank white page in signature mode, otherwise
            // the current item, and then clears both drawing views.
            if (paintView.getVisibility() == View.VISIBLE) {
                startFreePaint(signature);
            } else {
                redrawBGForMotionView();
            }
            motionView.clear();
            paintView.clear();
        } else if (view.getId() == R.id.buttonColor) {
            log.toInfo("Color btn click");
            sizePicker.setVisibility(View.GONE);
            toolPicker.setVisibility(View.GONE);
            lineStylePicker.setVisibility(View.GONE);
            showColorPicker();
        } else if (view.getId() == R.id.buttonStrokeSize) {
            log.toInfo("Stroke size btn click");
            if (sizePicker.getVisibility() == View.VISIBLE) {
                sizePicker.setVisibility(View.GONE);
            } else {
                sizePicker.setVisibility(View.VISIBLE);
            }
            toolPicker.setVisibility(View.GONE);
            lineStylePicker.setVisibility(View.GONE);
        } else if (view.getId() == R.id.buttonLineStyle) {
            log.toInfo("Line style btn click");
            if (lineStylePicker.getVisibility() == View.VISIBLE) {
                lineStylePicker.setVisibility(View.GONE);
            } else {
                lineStylePicker.setVisibility(View.VISIBLE);
            }
            toolPicker.setVisibility(View.GONE);
            sizePicker.setVisibility(View.GONE);
        } else if (view.getId() == R.id.buttonDelete) {
            log.toInfo("'Delete' btn clicked");
            presenter.onButtonDeleteClick();
        } else if (view.getId() == R.id.buttonFlashContainer) {
            log.toInfo("Flash btn click");
            toggleFlash();
        }
    }

    private void redrawBGForMotionView() {
        Bitmap bitmap = null;
        // Without items, or when the adapter returns no bitmap, the error is logged and the motion
        // view keeps its current background.
        if (adapter.getCount() > 0) {
            bitmap = adapter.toBitmap(viewPager.getCurrentItem());
        }
        if (bitmap == null) {
            log.toError("Bitmap is null, cannot start drawing");
            return;
        }
        motionView.drawBitmap(bitmap);
    }

    void startPlay() {
        presenter.play(viewPager.getCurrentItem());
    }

    void toggleFlash() {
        Flash curFlash = cameraView.getFlash();
        // Torch and auto count as on, so a tap on either turns the flash off.
        boolean flashOn = curFlash == Flash.ON || curFlash == Flash.TORCH || curFlash == Flash.AUTO;
        if (flashOn) {
            turnOffFlash();
        } else {
            turnOnFlash();
        }
    }

    void turnOffFlash() {
        cameraView.setFlash(Flash.OFF);
        buttonFlash.setImageResource(R.drawable.ic_flash_off_white_24dp);
    }

    void turnOnFlash() {
        cameraView.setFlash(getFlashOnValue());
        buttonFlash.setImageResource(R.drawable.ic_flash_white_24dp);
    }

    Flash getFlashOnValue() {
        // Photos use a single flash; any other mode, including video, uses the torch so light
        // stays on while recording.
        return mode == Mode.PHOTO ? Flash.ON : Flash.TORCH;
    }

    /**
     * Shows draw views.
     */
    private void startDraw() {
        // The toolbar is hidden first and the rest is posted, so the setup runs after this hide
        // has been processed.
        toolbar.setVisibility(View.GONE);
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (adapter.getCount() > 0) {
                    bitmap = adapter.toBitmap(viewPager.getCurrentItem());
                }
                // If no bitmap is available the toolbar comes back and the editing state is never
                // entered.
                if (bitmap == null) {
                    log.toError("Bitmap is null, cannot start drawing");
                    toolbar.setVisibility(View.VISIBLE);
                    return;
                }
                buttonDelete.setVisibility(View.GONE);
                buttonPaint.setVisibility(View.GONE);
                buttonCrop.setVisibility(View.GONE);
                buttonPlay.setVisibility(View.GONE);
                paintView.setVisibility(View.GONE);
                motionView.setVisibility(View.VISIBLE);
                buttonTool.setVisibility(View.VISIBLE);
                buttonRedo.setVisibility(View.VISIBLE);
                buttonUndo.setVisibility(View.VISIBLE);
                buttonClean.setVisibility(View.VISIBLE);
                buttonStrokeSize.setVisibility(View.VISIBLE);
                buttonColor.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
                changeFabIcon(R.drawable.ic_check_white_24dp);
                fab.show();

                // The motion view is sized to the bitmap's pixel size so the drawing maps
                // one-to-one onto the image.
                ViewGroup.LayoutParams params = motionView.getLayoutParams();
                params.height = bitmap.getHeight();
                params.width = bitmap.getWidth();
                motionView.setLayoutParams(params);
                motionView.setCurrentTool(MotionView.Tool.PEN);
                buttonTool.setImageResource(R.drawable.ic_free_line_white);
                buttonStrokeSize.setImageResource(R.drawable.size_2);
                // The default stroke width is taken from the intrinsic width of the size_2 shape,
                // the same source onSizeClick uses, so the icon and the real width agree.
                LayerDrawable layers = (LayerDrawable) buttonStrokeSize.getDrawable();
                Drawable item = layers.findDrawableByLayerId(R.id.sizeShape2);
                GradientDrawable gradientDrawable = (GradientDrawable) item;
                motionView.setPaintStrokeWidth(gradientDrawable.getIntrinsicWidth());
                //since Free line tool used, need to hide line style button
                hideLineStyleButton();
                // Each start resets the motion view and the indicator to red, regardless of the
                // color chosen in an earlier session.
                motionView.setPaintFillColor(Color.RED);
                motionView.setPaintStrokeColor(Color.RED);
                setColorIndicatorColor(Color.RED);
                motionView.drawBitmap(bitmap);
            }
        });
    }

    private void hideLineStyleButton() {
        buttonLineStyle.setVisibility(View.GONE);
        // Resets the style to solid as well as hiding the button, so free-line and text tools
        // never keep a dashed style from a shape tool.
        buttonLineStyle.setImageResource(R.drawable.line_solid);
        motionView.setPaintStrokeStyle(MotionView.StrokeStyle.SOLID);
    }


    /**
     * Shows free paint view.
     */
    void startFreePaint(boolean signature) {
        Bitmap bitmap = null;
        if (signature) {
            // Signature pages are blank white bitmaps of the pager's measured size at four bytes
            // per pixel, for example about 8 MB for 1080 by 1920; createBitmap rejects a zero
            // width or height, so the pager must have been measured.
            bitmap = Bitmap.createBitmap(getGalleryWidth(), getGalleryHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        } else if (adapter.getCount() > 0) {
            bitmap = adapter.toBitmap(viewPager.getCurrentItem());
        }
        if (bitmap == null) {
            log.toError("Bitmap is null, cannot start paint");
            return;
        }
        buttonDelete.setVisibility(View.GONE);
        buttonPaint.setVisibility(View.GONE);
        buttonCrop.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        // The paint view replaces the motion view; the tool button is hidden because this mode
        // only draws freehand.
        motionView.setVisibility(View.GONE);
        paintView.setVisibility(View.VISIBLE);
        buttonTool.setVisibility(View.GONE);
        buttonRedo.setVisibility(View.VISIBLE);
        buttonUndo.setVisibility(View.VISIBLE);
        buttonClean.setVisibility(View.VISIBLE);
        buttonStrokeSize.setVisibility(View.VISIBLE);
        buttonLineStyle.setVisibility(View.VISIBLE);
        buttonColor.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.INVISIBLE);
        changeFabIcon(R.drawable.ic_check_white_24dp);
        fab.show();


        // Every start resets the paint view to a pen with a solid stroke of the dp6 size.
        paintView.setPaintStrokeWidth(getResources().getDimensionPixelSize(R.dimen.dp6));
        paintView.setDrawer(PaintView.Drawer.PEN);
        paintView.setPaintStrokeStyle(PaintView.StrokeStyle.SOLID);
        ViewGroup.LayoutParams params = paintView.getLayoutParams();
        params.height = bitmap.getHeight();
        params.width = bitmap.getWidth();
        paintView.setLayoutParams(params);
        paintView.drawBitmap(bitmap);
    }

    /**
     * Shows color picker dialog.
     */
    void showColorPicker() {
        ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(paintView.getPaintFillColor())
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(6)
                .setPositiveButton("Choose", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selectedColor, Integer[] integers) {
                        // The chosen color goes to both drawing views and the indicator, so
                        // switching between paint and motion editing keeps one color.
                        paintView.setPaintFillColor(selectedColor);
                        paintView.setPaintStrokeColor(selectedColor);
                        motionView.setPaintFillColor(selectedColor);
                        motionView.setPaintStrokeColor(selectedColor);
                        setColorIndicatorColor(selectedColor);
                    }
                })
                .setNegativeButton("Cancel", new PickerButtonClickListener())
                .build()
                .show();
    }

    void setColorIndicatorColor(int selectedColor) {
        // Relies on the color button's drawable being a layer list whose colorIndicator layer is a
        // GradientDrawable; otherwise the casts throw.
        LayerDrawable layers = (LayerDrawable) buttonColor.getDrawable();
        Drawable item = layers.findDrawableByLayerId(R.id.colorIndicator);
        GradientDrawable gradientDrawable = (GradientDrawable) item;
        gradientDrawable.setColor(selectedColor);
    }

    /**
     * Starts cropping.
     */
    void startCrop() {
        buttonDelete.setVisibility(View.GONE);
        buttonPaint.setVisibility(View.GONE);
        buttonCrop.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        buttonTool.setVisibility(View.GONE);
        buttonRedo.setVisibility(View.GONE);
        buttonUndo.setVisibility(View.GONE);
        buttonClean.setVisibility(View.GONE);
        buttonStrokeSize.setVisibility(View.GONE);
        buttonLineStyle.setVisibility(View.GONE);
        buttonColor.setVisibility(View.GONE);

        // The crop starts from the item's original bitmap rather than its display bitmap; the
        // adapter must exist and hold the current item.
        Bitmap bitmap = adapter.toOriginalBitmap(viewPager.getCurrentItem());
        cropView.setImageBitmap(bitmap);

        cropView.setVisibility(View.VISIBLE);
        changeFabIcon(R.drawable.ic_check_white_24dp);
        fab.show();
    }

    /**
     * Starts download item.
     */
    @Override
    public void onDownloadClick(GalleryItem item) {
        presenter.onDownloadClick(item);
    }

    @Override
    public int getGalleryWidth() {
        // Measured size, so zero before the first layout pass.
        return viewPager.getMeasuredWidth();
    }

    @Override
    public int getGalleryHeight() {
        return viewPager.getMeasuredHeight();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void navigateBack() {
        super.onBackPressed();
    }

    @Override
    public void showThumbnail(GalleryItem item, ImageView imageView) {
        if (Gallery.consumer != null) {
            Gallery.consumer.showThumbnail(item, imageView);
        }
    }

    @Override
    public Picasso getPicassoInstance(GalleryItem item) {
        // Returns null when no consumer is set; callers must handle that.
        if (Gallery.consumer == null) {
            return null;
        }
        return Gallery.consumer.getPicassoInstance(item);
    }

    /**
     * Toolbar menu clicks.
     * Presently only 'Done' button.
     * <p>
     * Called in MAIN thread
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_item_done) {
            if (presenter != null) {
                presenter.onToolbarDoneClick();
            }
        }
        // Returning false reports the click as not consumed, also for the done item.
        return false;
    }

    /**
     * Handles brush size change.
     */
    public void onSizeClick(View v) {
        ImageView imageView = (ImageView) v;
        LayerDrawable layers = (LayerDrawable) imageView.getDrawable();

        // The picked size icon is shown on the stroke-size button as the current choice.
        buttonStrokeSize.setImageDrawable(layers);


        // Any unrecognised view falls back to the first shape; for example size3 selects
        // sizeShape3.
        int id = R.id.sizeShape0;

        if (v.getId() == R.id.size1) {
            id = R.id.sizeShape1;
        } else if (v.getId() == R.id.size2) {
            id = R.id.sizeShape2;
        } else if (v.getId() == R.id.size3) {
            id = R.id.sizeShape3;
        } else if (v.getId() == R.id.size4) {
            id = R.id.sizeShape4;
        }

        Drawable item = layers.findDrawableByLayerId(id);
        GradientDrawable gradientDrawable = (GradientDrawable) item;

        // The pixel width of the chosen shape becomes the stroke width for both drawing views.
        paintView.setPaintStrokeWidth(gradientDrawable.getIntrinsicWidth());
        motionView.setPaintStrokeWidth(gradientDrawable.getIntrinsicWidth());
        sizePicker.setVisibility(View.GONE);
    }

    public void onLineStyleClick(View view) {
        if (view.getId() == R.id.dash1) {
            buttonLineStyle.setImageResource(R.drawable.line_dash_1_small);
            // Line styles apply only to the motion view; the paint view keeps its solid style.
            motionView.setPaintStrokeStyle(MotionView.StrokeStyle.DOTTED);
        } else if (view.getId() == R.id.dash2) {
            buttonLineStyle.setImageResource(R.drawable.line_dash_2_small);
            motionView.setPaintStrokeStyle(MotionView.StrokeStyle.DASHED_SMALL);
        } else if (view.getId() == R.id.dash3) {
            buttonLineStyle.setImageResource(R.drawable.line_dash_3_small);
            motionView.setPaintStrokeStyle(MotionView.StrokeStyle.DASHED_MEDIUM);
        } else if (view.getId() == R.id.dash4) {
            buttonLineStyle.setImageResource(R.drawable.line_dash_4_small);
            motionView.setPaintStrokeStyle(MotionView.StrokeStyle.DASHED_BIG);
        } else if (view.getId() == R.id.solid) {
            buttonLineStyle.setImageResource(R.drawable.line_solid_small);
            motionView.setPaintStrokeStyle(MotionView.StrokeStyle.SOLID);
        }
        // The picker closes even for an unmatched view, leaving icon and style unchanged.
        lineStylePicker.setVisibility(View.GONE);
    }

    /**
     * Handles tool selection in tool picker and hides the picker.
     */
    public void onToolClick(View view) {
        // PEN is the default, so an unmatched view selects freehand drawing.
        MotionView.Tool tool = MotionView.Tool.PEN;
        if (view.getId() == R.id.toolFreeDraw) {
            tool = MotionView.Tool.PEN;
            hideLineStyleButton();
        } else if (view.getId() == R.id.toolLine) {
            tool = MotionView.Tool.LINE;
            buttonLineStyle.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.toolArrow) {
            tool = MotionView.Tool.ARROW;
            buttonLineStyle.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.toolCircle) {
            tool = MotionView.Tool.CIRCLE;
            buttonLineStyle.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.toolSquare) {
            tool = MotionView.Tool.SQUARE;
            buttonLineStyle.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.toolPolygon) {
            tool = MotionView.Tool.POLYGON;
            buttonLineStyle.setVisibility(View.VISIBLE);
        }

        // Checked after the chain so the text tool also hides the line-style button and resets the
        // stroke to solid.
        if (view.getId() == R.id.toolText) {
            tool = MotionView.Tool.TEXT;
            hideLineStyleButton();
        }
        motionView.setCurrentTool(tool);
        buttonTool.setImageDrawable(((ImageView) view).getDrawable());
        toolPicker.setVisibility(View.GONE);
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // Any height above zero is logged as the keyboard being shown; the motion view receives
        // the raw height and orientation.
        log.toInfo("Keyboard is " + (height > 0 ? "appeared" : "disappeared"));
        motionView.onKeyboardHeightChanged(height, orientation);
    }

    /**
     * Used before a capture: unlike restoreViewsDefaultState it hides the FAB and the item
     * buttons, leaves the motion view alone and does not call the presenter.
     */
    void hideAllControlsWithDefaultState() {
        paintView.setVisibility(View.GONE);
        sizePicker.setVisibility(View.GONE);
        lineStylePicker.setVisibility(View.GONE);
        toolPicker.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
        cameraView.setVisibility(View.GONE);
        cropView.setVisibility(View.GONE);

        toolbar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        fab.hide();

        buttonRedo.setVisibility(View.GONE);
        buttonUndo.setVisibility(View.GONE);
        buttonClean.setVisibility(View.GONE);
        buttonStrokeSize.setVisibility(View.GONE);
        buttonLineStyle.setVisibility(View.GONE);
        buttonColor.setVisibility(View.GONE);

        chronometerContainer.setVisibility(View.GONE);
        buttonFlashContainer.setVisibility(View.GONE);

        buttonDelete.setVisibility(View.GONE);
        buttonPaint.setVisibility(View.GONE);
        buttonCrop.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);
    }

    /**
     * quality starts from the stored preference and follows each seekbar change.
     */
    private final class SeekBarListener implements OnSeekbarChangeListener {
        int quality;

        @Override
        public void valueChanged(Number value) {
            log.toTrace(String.format("Quality value changed to %s", String.valueOf(value.intValue())));
            // Keeps the last value, stores it and mirrors it in the label.
            quality = value.intValue();
            // Every change is written with apply, which saves asynchronously; the camera reads the
            // value again the next time it opens.
            getPreferences().edit().putInt(KEY_PHOTO_QUALITY, quality).apply();
            qualityValue.setText(String.valueOf(quality));
        }
    }

    private final class EventsListener extends CameraListener {
        /**
         * True after cancel until the next reset; decides whether results reach the presenter.
         */
        private boolean canceled;

        @Override
        public void onCameraOpened(CameraOptions options) {
            super.onCameraOpened(options);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            super.onOrientationChanged(orientation);
            // Each control is turned by the negative device orientation, for example -90 degrees
            // for 90, so it stays upright while the layout does not rotate.
            ViewUtils.rotateView(buttonFlash, orientation * -1);
            ViewUtils.rotateView(chronometer, orientation * -1);
            ViewUtils.rotateView(fab, orientation * -1);
        }

        @Override
        public void onPictureTaken(byte[] data) {
            log.toTrace(String.format("Picture taken, size: %d", data.length));
            log.toTrace(String.format("Canceled:  %s", canceled));
            // A canceled capture is logged and dropped.
            if (!canceled) {
                //process data
                presenter.onPictureTaken(data);
            }
        }

        @Override
        public void onVideoTaken(File video) {
            if (!canceled) {
                //process saved video file
                presenter.onVideoTaken(video);
            } else {
                // A video recorded after cancel is deleted so the temporary file does not remain.
                video.delete();
            }
        }

        void cancel() {
            canceled = true;
        }

        /**
         * Called each time the camera is shown, so a cancel from an earlier session does not drop
         * new captures.
         */
        void reset() {
            canceled = false;
        }
    }

    private final class FABClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            log.toInfo("FAB click");
            // The camera being visible means a capture action; otherwise the visible editor
            // decides what the click saves.
            if (cameraView.getVisibility() == View.VISIBLE) {
                if (mode == Mode.PHOTO) {
                    log.toTrace("Start capture picture");
                    showToolbarProgress();
                    // Progress is shown and the controls hidden before the capture call, so the
                    // screen is already in its waiting state when the picture arrives.
                    hideAllControlsWithDefaultState();
                    capturePicture();
                } else if (mode == Mode.VIDEO) {
                    // A running chronometer means a recording is in progress, so this click stops
                    // it.
                    if (chronometer.isStarted()) {
                        log.toTrace("Stop capturing video");
                        chronometer.stop();
                        showToolbarProgress();
                        hideAllControlsWithDefaultState();
                        cameraView.stopCapturingVideo();
                        turnOffFlash();
                    } else {
                        // A null file from the presenter means no recording is started and the
                        // screen stays as it is.
                        File tempFile = presenter.makeTempFileForVideo();
                        if (tempFile != null) {
                            log.toTrace(String.format("Start capturing video to %s", tempFile.getAbsolutePath()));
                            startCapturingVideo(tempFile);
                        }
                    }
                }
            } else {
                // Checked in order paint, motion, crop: the first visible editor is saved and the
                // screen returns to the gallery.
                if (paintView.getVisibility() == View.VISIBLE) {
                    log.toTrace("Save new paint from paint view");
                    savePaintViewBitmap();
                    restoreViewsDefaultState();
                } else if (motionView.getVisibility() == View.VISIBLE) {
                    log.toTrace("Save new paint from motion view");
                    saveMotionViewBitmap();
                    restoreViewsDefaultState();
                } else if (cropView.getVisibility() == View.VISIBLE) {
                    log.toTrace("Start crop");
                    saveCrop();
                    restoreViewsDefaultState();
                } else if (signature) {
                    log.toTrace("Start signature");
                    startFreePaint(true);
                } else {
                    log.toTrace(String.format("Show camera view in mode %s", mode));
                    hideSnackbar();
                    showCameraView(mode);
                }
            }
        }

        private void capturePicture() {
            // Any exception from the camera is logged and shown to the user through the consumer
            // when one is set.
            try {
                cameraView.capturePicture();
            } catch (Exception e) {
                log.toError(e);
                if (Gallery.consumer != null) {
                    Gallery.consumer.showError("Problem with Android camera, please reboot");
                }
            }
        }

        private void startCapturingVideo(File tempFile) {
            try {
                // Failures are reported to the consumer. The chronometer starts only when
                // recording has started.
                cameraView.startCapturingVideo(tempFile);
                chronometer.start();
                chronometerContainer.setVisibility(View.VISIBLE);
                changeFabIcon(R.drawable.ic_check_white_24dp);
            } catch (Exception e) {
                log.toError(e);
                if (Gallery.consumer != null) {
                    Gallery.consumer.showError("Problem with Android camera, please reboot");
                }
            }
        }
    }


    /**
     * Priority and tag are ignored: every message is logged at debug level and any throwable also
     * at error level.
     */
    private static class GalleryCameraLogger implements CameraLogger.Logger {
        @Override
        public void log(int priority, String tag, String message, @Nullable Throwable throwable) {
            log.toDebug(message);
            if (throwable != null) {
                log.toError(throwable);
            }
        }
    }

    private final class GalleryItemChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Fired on each page change so title and buttons always describe the page shown.
            updateToolbarTitle(position);
            updateButtons(position);
        }
    }

    /**
     * Used for the color picker's cancel button; it does nothing on its own, so the colors stay
     * unchanged.
     */
    private static class PickerButtonClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

}
