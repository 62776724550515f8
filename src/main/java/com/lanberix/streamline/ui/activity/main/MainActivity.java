/*
 * Runs the app's main screen: a navigation drawer, a custom toolbar, a floating speed-dial button
 * and one content container into which NavigationManager swaps AboveFragment pages. Startup has
 * two stages: onCreate builds the views and stores any favorite-shortcut extras, and the first
 * onResume calls init, which registers this activity as a singleton, starts notification handling
 * and the entry point, subscribes to the event bus and posts a sticky start or restore event.
 * Screen changes then arrive as ShowScreenEvent and ApplicationStateEvent, while SSO links,
 * custom-object links, shortcuts and status-bar notification taps come in through onNewIntent and
 * become navigation calls. Activity results, permission results and key presses go to the top
 * page, the permission helpers or the global actions presenter. Many methods fetch collaborators
 * from DependencyInjector, so they assume init has already run.
 */
package com.lanberix.streamline.ui.activity.main;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.presenters.CustomGlobalActionsPresenter;
import com.lanberix.streamline.co.presenters.CustomGlobalActionsPresenterImpl;
import com.lanberix.streamline.co.presenters.MCTriggers;
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProvider;
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProviderImpl;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.notification.CONotification;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.entity.ActivityResultHolder;
import com.lanberix.streamline.data.utils.OnOrientationStateChangeListener;
import com.lanberix.streamline.data.utils.OrientationHelper;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobScheduler;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.events.ApplicationStateEvent;
import com.lanberix.streamline.events.MainActivityEvent;
import com.lanberix.streamline.events.MapCacheDownloadingEvent;
import com.lanberix.streamline.events.ScreenNotificationEvent;
import com.lanberix.streamline.events.ShowScreenEvent;
import com.lanberix.streamline.events.ShowToastEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationHelper;
import com.lanberix.streamline.navigation.NavigationHelperProvider;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.notification.Notification;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.notification.NotificationManagerFactory;
import com.lanberix.streamline.notification.impl.ActivityNotificationsConfiguration;
import com.lanberix.streamline.service.StreamlineEntryPoint;
import com.lanberix.streamline.ui.activity.IntegrityBlockActivity;
import com.lanberix.streamline.ui.activity.StreamlineActivity;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.fragments.ChangePasswordFragment;
import com.lanberix.streamline.ui.fragments.ConfirmCodeFragment;
import com.lanberix.streamline.ui.fragments.ConnectionCheckerFragment;
import com.lanberix.streamline.ui.fragments.SettingsFragment;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuFragment;
import com.lanberix.streamline.ui.widget.crouton.Crouton;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.osmdroid.tileprovider.BitmapPool;

/**
 * Serves as the MainView that presenters and navigation drive, receives bus events through
 * onEvent, and gets memory-trim callbacks through ComponentCallbacks2.
 */
public class MainActivity extends StreamlineActivity implements MainView, LanberixEventSubscriber, ComponentCallbacks2 {

    /**
     * A data URI whose host equals SSO_HOST_URL is treated as an SSO callback rather than a
     * custom-object link; its first path segment picks the login or unauthorized action, and the
     * "error" query parameter carries the failure text.
     */
    public static final String SSO_HOST_URL = "sso.mobile.vendor.example";
    public static final String SSO_LOGIN_ACTION = "users";
    public static final String SSO_UNAUTHORIZED_ACTION = "unauthorized";
    private static final String SSO_QUERY_PARAMETER_ERROR = "error";

    /**
     * Favorite-shortcut intent contract: the server travels as a string extra and the custom
     * object id as an int extra, where a missing id reads as -1 and counts as "no target".
     */
    public static final String ACTION_SHORTCUT_FAVORITE = "com.lanberix.streamline.ACTION_OPEN_FAVORITE";
    public static final String EXTRA_SHORTCUT_SERVER = "extra_shortcut_server";
    public static final String EXTRA_SHORTCUT_CO_ID = "extra_shortcut_co_id";

    private final Logger log = LoggerFactory.getLogger(MainActivity.class);

    private View backgroundProgress;
    private Toolbar toolbar;
    private TextView actionBarTitle;
    private View actionBarCover;
    private ImageView actionBarTitleIcon;
    private TextView actionBarTitleCentered;
    private TextView actionBarSubTitle;
    private TextView actionBarSubTitleCentered;
    private View actionBarSubTitleProgress;
    private View actionBarMainContainer;
    private View actionBarTitleCenteredContainer;
    /**
     * Stays null until listenEvents runs inside init, which is why onDestroy, forceClose and
     * changeActionBarMenu check it before use.
     */
    private LanberixEventBus eventBus;
    private DrawerLayout drawerLayout;
    private DrawerArrowDrawable burgerArrowDrawable;
    private ImageView drawerButton;
    /**
     * The bundle onCreate received, kept here because super gets null; init uses whether it is
     * null to choose the restore or create path, and the RESTORED_SCREEN case hands it to
     * NavigationManager.
     */
    private Bundle savedState;
    /**
     * Data URI from the launching or a new intent; openCustomObjectByLink clears it after use, and
     * isOpenedByLink may fill it lazily from getIntent().
     */
    private Uri coLink;
    /**
     * Current toolbar menu; changeActionBarMenu replaces it each time it inflates a new menu
     * resource.
     */
    private Menu menu;
    /**
     * Set to true just before the first init call, whatever the permission outcome, so later
     * onResume calls do not run init again for this instance.
     */
    private boolean permissionsGranted = false;
    /**
     * Limits the permission prompt to one request per activity instance;
     * handleAllNeededPermissionsResult resets it only to ask for background location as a second
     * step.
     */
    private boolean permissionsRequested = false;
    private PermissionDialogHelper permissionDialogHelper;
    private NotificationManager notificationManager;
    /**
     * Holds an activity result that arrived while no page was attached; showFragment hands it to
     * the next page it shows and then clears it, and a newer result overwrites an older one still
     * waiting.
     */
    private ActivityResultHolder activityResultHolder;
    /**
     * Last menu resource given to changeActionBarMenu; 0 means none has been set, and
     * invalidateActionbarMenu then does nothing.
     */
    private int toolbarMenuId;
    /**
     * Non-null only between startActionBarSubTitleShimmer and stopActionBarSubTitleShimmer.
     */
    private ValueAnimator subTitleShimmerAnimator;

    private FabSpeedDialView fabSpeedDial;
    private View fabOverlay;

    /**
     * Optional hook consulted before the drawer toggles on a burger tap; when it returns false the
     * default click handling is skipped.
     */
    BurgerButtonClickListener burgerButtonClickListener;
    MainDrawerArrowClickListener mainDrawerArrowClickListener;
    /**
     * A shortcut target saved while no approved user is logged in; null server or id -1 means
     * none, and navigatePendingShortcutIfNeeded opens it once after the first allowed page.
     */
    private String pendingShortcutServer = null;
    private int pendingShortcutCoId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null means the framework restores no fragments from the saved bundle; the bundle
        // is kept in savedState and NavigationManager restores its own pages later.
        super.onCreate(null);

        // If the integrity check is blocking, the activity finishes before any setup; Android then
        // goes straight to onDestroy without onResume, and onDestroy copes because eventBus is
        // still null.
        if (IntegrityBlockActivity.isBlocking()) {
            finish();
            return;
        }

        // The entry point is told about the main UI before views are built, and the orientation is
        // applied before the layout is set.
        StreamlineEntryPoint.onMainUIEnter(this);
        initOrientation();
        savedState = savedInstanceState;
        // The layout must be set before any findViewById call below, or they all return null.
        setContentView(R.layout.activity_main_screen);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        backgroundProgress = findViewById(R.id.background_progress);

        fabSpeedDial = findViewById(R.id.fab_speed_dial);
        fabOverlay = findViewById(R.id.fab_overlay);

        // Tapping the dimmed overlay closes the dial, and the state listener below shows the
        // overlay only while the dial is open.
        fabOverlay.setOnClickListener(v -> fabSpeedDial.close());

        fabSpeedDial.setOnStateChangeListener(new FabSpeedDialView.OnStateChangeListener() {
            @Override
            public void onOpen() {
                fabOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClose() {
                fabOverlay.setVisibility(View.GONE);
            }
        });

        // setupActionBar needs drawerLayout already found, because it attaches a drawer listener
        // at the end.
        setupActionBar();
        permissionDialogHelper = new PermissionDialogHelper();
        permissionDialogHelper.onAttach(this, getSupportFragmentManager());

        // A launch from a favorite shortcut cannot open the object yet, since no user or page
        // exists, so the extras are stored and opened after the first allowed page; a missing id
        // of -1 leaves nothing pending.
        if (ACTION_SHORTCUT_FAVORITE.equals(getIntent().getAction())) {
            pendingShortcutServer = getIntent().getStringExtra(EXTRA_SHORTCUT_SERVER);
            pendingShortcutCoId = getIntent().getIntExtra(EXTRA_SHORTCUT_CO_ID, -1);
        }

        // Called again on every onResume.
        disableAdbTcp();
    }

    /**
     * Runs the setprop shell command that sets the adb TCP port property to -1, waits for it and
     * logs the exit code. A non-zero code or any exception, such as exec failing to start or the
     * wait being interrupted, is only logged, so the activity carries on either way.
     */
    private void disableAdbTcp() {
        try {
            Process process = Runtime.getRuntime().exec("setprop service.adb.tcp.port -1");
            // waitFor blocks the calling thread, which is the UI thread here, until the process
            // ends.
            process.waitFor();
            int exitCode = process.exitValue();
            if (exitCode == 0) {
                log.toDebug("ADB TCP disabled successfully");
            } else {
                log.toError("Failed to disable ADB TCP: command returned non-zero exit code " + exitCode);
            }
        } catch (Exception e) {
            log.toError("Error disabling ADB TCP: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The property is set again on each resume, before the permission check that also carries
        // the one-time init.
        disableAdbTcp();
        checkAndRequestAllNeededPermissions();
    }


    /**
     * The first call runs init, with hasState true when onCreate got a bundle. After that, if any
     * needed permission is missing and nothing has been requested yet, one request starts; its
     * answer comes back in onRequestPermissionsResult under the MAIN_ACTIVITY__ALL_NEEDED ordinal.
     */
    private void checkAndRequestAllNeededPermissions() {
        if (!permissionsGranted) {
            permissionsGranted = true;
            // init runs before the permission request and does not wait for its result.
            init(savedState != null);
        }

        if (!PermissionHelper.INSTANCE.allNeededPermissionsGranted(this) && !permissionsRequested) {
            permissionsRequested = true;
            // On Android 11+ location permissions must be requested in separate -
            // first foreground ("While using the app"), then background ("Allow all the time").
            // If foreground location is already granted, but background is not, only background is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && PermissionHelper.INSTANCE.foregroundLocationGranted(this)
                    && !PermissionHelper.INSTANCE.backgroundLocationGranted(this)) {
                // Example: on Android 11 with foreground location allowed but background denied,
                // only background is asked here; on Android 10, or with foreground still denied,
                // the else branch asks for the whole set.
                PermissionHelper.INSTANCE.requestBackgroundLocationPermission(this, PermissionRequestCode.MAIN_ACTIVITY__ALL_NEEDED.ordinal());
            } else {
                PermissionHelper.INSTANCE.requestAllNeededPermissions(this, PermissionRequestCode.MAIN_ACTIVITY__ALL_NEEDED.ordinal());
            }
        }
    }

    /**
     * Applies the orientation that OrientationHelper picks and registers the observer, so a later
     * change to the system rotation setting applies the orientation again.
     */
    private void initOrientation() {
        final int orientation = OrientationHelper.INSTANCE.getScreenOrientation(this);
        final String orientationName = OrientationHelper.INSTANCE.getOrientationName(orientation);
        this.setRequestedOrientation(orientation);
        log.toTrace(String.format("Init screen orientation: %s", orientationName));
        // track rotation state changes and update the requested orientation
        OrientationHelper.INSTANCE.registerRotationStateListener(this, orientationStateObserver);
    }

    /**
     * Called by OrientationHelper when the rotation setting changes; it recomputes the orientation
     * through the helper and applies it with the same steps as initOrientation.
     */
    public OnOrientationStateChangeListener orientationStateObserver = new OnOrientationStateChangeListener() {
        @Override
        public void onChanged(boolean isEnabled) {
            int orientation = OrientationHelper.INSTANCE.getScreenOrientation(MainActivity.this);
            String orientationName = OrientationHelper.INSTANCE.getOrientationName(orientation);
            setRequestedOrientation(orientation);
            log.toTrace(String.format("Screen orientation changed: %s", orientationName));
        }
    };

    /**
     * Inflates an empty menu first so the menu field is non-null before any page sets its own. The
     * custom action_bar layout fills the toolbar, and its views are cached in the fields every
     * title and subtitle method uses.
     */
    private void setupActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.empty);
        menu = toolbar.getMenu();

        View view = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        toolbar.addView(view, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        actionBarMainContainer = view.findViewById(R.id.mainContainer);
        actionBarTitleCenteredContainer = view.findViewById(R.id.titleCenteredContainer);
        actionBarTitleCentered = view.findViewById(R.id.titleCentered);
        actionBarSubTitleCentered = view.findViewById(R.id.subTitleCentered);
        actionBarTitle = view.findViewById(R.id.title);
        actionBarCover = view.findViewById(R.id.cover);
        actionBarTitleIcon = view.findViewById(R.id.titleIcon);
        actionBarSubTitle = view.findViewById(R.id.subTitle);
        actionBarSubTitleProgress = view.findViewById(R.id.subTitleProgress);

        // The same arrow drawable is shown by showBurgerButton and passed to the drawer listener
        // below.
        burgerArrowDrawable = new DrawerArrowDrawable(this);
        burgerArrowDrawable.setColor(Color.WHITE);
        drawerButton = (ImageView) view.findViewById(R.id.drawerArrow);

        // Must exist before showBurgerButton, whose click handler delegates to it.
        mainDrawerArrowClickListener = new MainDrawerArrowClickListener(this);
        showBurgerButton();
        View container = findViewById(R.id.content);
        // MainDrawerListener gets the arrow drawable and the content container on every drawer
        // movement.
        drawerLayout.addDrawerListener(new MainDrawerListener(burgerArrowDrawable, container));
    }

    /**
     * The order matters. The activity is registered as a singleton before anything it starts runs.
     * listenEvents must come before notifyAboutActivityState, which posts through eventBus, and
     * eventBus is null until listenEvents assigns it. The battery prompt appears only on a fresh
     * start, not after a restore.
     */
    private void init(boolean hasState) {
        DependencyInjector.putSingleton(MainActivity.class, this);
        startHandleNotifications();
        startService(hasState);
        listenEvents();
        notifyAboutActivityState(savedState);
        if (!hasState) {
            checkAppIsInWhiteList();
        }
    }

    /**
     * A non-null saved bundle selects the restore entry; otherwise the normal create entry runs.
     */
    private void startService(boolean hasState) {
        if (hasState) {
            StreamlineEntryPoint.onActivityRestored(this);
        } else {
            StreamlineEntryPoint.onActivityCreated(this);
        }
    }

    /**
     * All four event types arrive in onEvent; the subscription ends in onDestroy or forceClose.
     */
    private void listenEvents() {
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        eventBus.listenEvent(this, ShowScreenEvent.class);
        eventBus.listenEvent(this, ApplicationStateEvent.class);
        eventBus.listenEvent(this, ShowToastEvent.class);
        eventBus.listenEvent(this, MapCacheDownloadingEvent.class);
    }

    /**
     * Posted as sticky, so subscribers that register later still receive the latest state:
     * restored-after-kill when a bundle exists, started-normally otherwise.
     */
    private void notifyAboutActivityState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            log.toDebug(String.format("Restore after being killed, saved state: %s", Converter.bundleToString(savedInstanceState)));
            eventBus.postSticky(new MainActivityEvent(this, MainActivityEvent.State.MAIN_ACTIVITY_RESTORED_AFTER_KILL));
        } else {
            eventBus.postSticky(new MainActivityEvent(this, MainActivityEvent.State.MAIN_ACTIVITY_STARTED_NORMALLY));
        }
    }



    /**
     * Below Android 6 the battery optimization API is not present, so nothing happens. The dialog
     * appears only when the user has not chosen "don't ask" and PowerManager reports the app as
     * optimized; a null PowerManager falls to the else branch and is only logged.
     */
    private void checkAppIsInWhiteList() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!canAskForIgnoreBatteryOptimizations()) {
            log.toDebug("Can't ask for ignore battery optimizations again.");
            return;
        }

        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
           requestIgnoringBatteryOptimizations();
        } else {
            log.toDebug("Battery optimizations is ignored.");
        }
    }

    /**
     * Reads a flag from the private "battery_opt" preferences; it defaults to false, so the user
     * is asked until they opt out.
     */
    private boolean canAskForIgnoreBatteryOptimizations() {
        SharedPreferences prefs = getSharedPreferences("battery_opt", MODE_PRIVATE);
        boolean dontAskAgain = prefs.getBoolean("dont_ask_for_ignore_optimization", false);
        return !dontAskAgain;
    }

    /**
     * Builds a custom dialog with three buttons: one opens the system battery optimization list,
     * cancel only dismisses so the next fresh start asks again, and "don't ask" stores the opt-out
     * flag.
     */
    private void requestIgnoringBatteryOptimizations() {
        log.toDebug("Request to ignoring battery optimizations");

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_battery_optimization, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        // The transparent window background lets the custom layout draw its own background.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialogView.findViewById(R.id.btn_open_settings).setOnClickListener(v -> {
            dialog.dismiss();
            // startActivity throws if no screen handles this settings action; the exception is
            // logged and the dialog is already dismissed.
            try {
                Intent myIntent = new Intent();
                myIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(myIntent);
            } catch (Exception e) {
                log.toError(e);
            }
        });

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_dont_ask).setOnClickListener(v -> {
            dialog.dismiss();
            dontAskForIgnoreBatteryOptimizationsAgain();
        });

        dialog.show();
    }

    /**
     * Writes through apply(), which saves in the background; canAskForIgnoreBatteryOptimizations
     * reads this same key.
     */
    private void dontAskForIgnoreBatteryOptimizationsAgain() {
        SharedPreferences prefs = getSharedPreferences("battery_opt", MODE_PRIVATE);
        prefs.edit().putBoolean("dont_ask_for_ignore_optimization", true).apply();
    }

    /**
     * Registers this instance again as the MainActivity singleton before telling the entry point
     * about the restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        DependencyInjector.putSingleton(MainActivity.class, this);
        StreamlineEntryPoint.onActivityRestarted(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log.toInfo(String.format("Window focus changed, has focus: %s", hasFocus));
        // The checks make sure both Context and DialogProviderImpl are registered before the
        // dialog provider is fetched, so focus changes before init do nothing.
        if (hasFocus && DependencyInjector.currentSingletons().containsKey(Context.class)
                && DependencyInjector.currentSingletons().containsKey(DialogProviderImpl.class)) {
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            dialogProvider.checkPluginState();
        }
    }

    /**
     * Request code for the signature flow; onActivityResult reports RESULT_OK as success to the
     * registered listener.
     */
    public final static int REQUEST_CODE_SIGNATURE = 407;
    private SignatureResultListener signatureResultListener;

    /**
     * The signature listener is told first. The result is then forwarded to the top page if it is
     * attached, or stored in activityResultHolder until showFragment shows a page. The parameter
     * carries any result's data, not only a camera intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent cameraIntent) {
        super.onActivityResult(requestCode, resultCode, cameraIntent);

        if (requestCode == REQUEST_CODE_SIGNATURE && this.signatureResultListener != null) {
            this.signatureResultListener.onResult(resultCode == Activity.RESULT_OK);
        }

        // This instance is registered again before NavigationManager is looked up.
        DependencyInjector.putSingleton(MainActivity.class, this);
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        AboveFragment top = navigationManager.getTopPage();

        if (top != null && top.isAdded()) {
            log.toTrace(String.format("Delegate activity result to %s", top.getClass().getSimpleName()));
            top.onActivityResult(requestCode, resultCode, cameraIntent);
        } else {
            // Only the latest unhandled result is kept; a second result before any page is shown
            // replaces the first.
            activityResultHolder = new ActivityResultHolder(requestCode, resultCode, cameraIntent);
        }
    }

    /**
     * A new presenter is built for each key press. The three volume keys map to triggers, mute
     * becoming VOLUME_UP_DOWN, and the presenter's boolean is returned without calling super.
     * Every other key is logged and passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        CustomGlobalActionsPresenter presenter = new CustomGlobalActionsPresenterImpl(this);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: return presenter.onKeyDown(MCTriggers.VOLUME_UP);
            case KeyEvent.KEYCODE_VOLUME_DOWN: return presenter.onKeyDown(MCTriggers.VOLUME_DOWN);
            case KeyEvent.KEYCODE_VOLUME_MUTE: return presenter.onKeyDown(MCTriggers.VOLUME_UP_DOWN);
            default: {
                logKeyEvent(event);
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    /**
     * Printable keys, modifiers and caps lock are skipped. Example: releasing Back logs "Key
     * event: [action=ACTION_UP, keyCode=KEYCODE_BACK]".
     */
    private void logKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.isPrintingKey() || KeyEvent.isModifierKey(keyCode) || keyCode == KeyEvent.KEYCODE_CAPS_LOCK) {
            // printable keys, modifiers and caps lock are not logged
            return;
        }
        String action = actionToString(event.getAction());
        String key = KeyEvent.keyCodeToString(keyCode);
        log.toInfo(String.format("Key event: [action=%s, keyCode=%s]", action, key));
    }

    /**
     * Any action code outside the three named ones is printed as its decimal value.
     */
    private String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(action);
        }
    }

    /**
     * The up, multiple and long-press handlers only log and then defer to the default behaviour.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        logKeyEvent(event);
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        logKeyEvent(event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        logKeyEvent(event);
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Back is handed to NavigationManager only when it is registered and has a main view, which
     * showMenuFragment and onShowScreenEvent set; before that, back finishes the activity.
     * super.onBackPressed is never called here.
     */
    @Override
    public void onBackPressed() {
        log.toInfo("On back button pressed");
        if (DependencyInjector.currentSingletons().containsKey(NavigationManager.class)) {
            final NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
            if (navigationManager.getMainView() != null) {
                // navigateBackByButton is posted to the UI thread through runOnUI.
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        navigationManager.navigateBackByButton();
                    }
                });
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.toTrace("On save instance state");

        if (DependencyInjector.currentSingletons().containsKey(NavigationManager.class)) {
            NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
            // NavigationManager writes its state into outState before super saves; onCreate later
            // receives this bundle as savedState, which drives the RESTORED_SCREEN path.
            navigationManager.saveState(outState);
        }

        log.toTrace(String.format("State: %s", Converter.bundleToString(outState)));
        super.onSaveInstanceState(outState);
    }

    /**
     * The event bus is unregistered only if listenEvents ran; croutons queued for this activity
     * are cleared so they do not show after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eventBus != null) {
            eventBus.unregister(this);
        }

        Crouton.clearCroutonsForActivity(this);
    }

    /**
     * Checks in a fixed order: shortcut action first, then the status-bar notification flag, then
     * the data URI. setIntent is not called, so getIntent() elsewhere still returns the launching
     * intent, and a new link is kept in coLink instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        log.toDebug("On get new intent");
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        if (ACTION_SHORTCUT_FAVORITE.equals(intent.getAction())) {
            handleShortcutIntent(intent);
            return;
        }

        // The notification path needs notificationManager, which exists only after init; a missing
        // id reads as -1, and a null lookup result is ignored.
        boolean receivedPushNotification = intent.getBooleanExtra("com.lanberix.notification.NOTIFICATION_RECEIVED", false);
        if (receivedPushNotification && notificationManager != null) {
            log.toInfo("Activity is opened from status bar notification");
            int notificationId = intent.getIntExtra("com.lanberix.notification.NOTIFICATION_ID", -1);
            Notification notification = notificationManager.getNotification(notificationId);
            if (notification != null) {
                onNotificationClick(notification);
            }
        } else {
            // The URI is stored even when it is not opened now, so afterLogin can open it later
            // through isOpenedByLink.
            coLink = intent.getData();
            if (coLink != null) {
                boolean openedFromSSOLink = coLink.getHost().equals(SSO_HOST_URL);
                if (openedFromSSOLink) {
                    // Example: path /users/abc123 gives action "users" and session "abc123", and
                    // login is forced with that session; /unauthorized?error=x forces login with
                    // the fail flag and error "x"; /users with no second segment does nothing.
                    List<String> segments = coLink.getPathSegments();
                    String action = "";
                    if (segments.size() > 0 ) {
                        action = segments.get(0);
                    }

                    if (action.equals(SSO_LOGIN_ACTION)) {
                        String sessionId = "";
                        if (segments.size() > 1) {
                            sessionId = segments.get(1);
                        }

                        if (!sessionId.isEmpty()) {
                            Bundle bundle = new Bundle(1);
                            bundle.putString("extra_entering_sso_user_session", sessionId);
                            showLoginFragmentForce(bundle);
                        }
                    }

                    if (action.equals(SSO_UNAUTHORIZED_ACTION)) {
                        Bundle bundle = new Bundle(2);
                        bundle.putBoolean("extra_entering_sso_login_fail", true);
                        bundle.putString("extra_entering_sso_login_error", coLink.getQueryParameter(SSO_QUERY_PARAMETER_ERROR));
                        showLoginFragmentForce(bundle);
                    }

                } else if (DependencyInjector.currentSingletons().containsKey(UserProviderImpl.class)) {
                    // Custom-object links open right away only for an approved user whose logout
                    // is not in progress; otherwise the link waits in coLink for afterLogin.
                    UserProviderImpl userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
                    if (userProvider.hasApprovedLoggedUser() && !userProvider.isLogoutInProgress()) {
                        openCustomObjectByLink();
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of notification. A screen notification navigates to its screen with
     * extra_data_set_updated set, removes itself and posts ScreenNotificationEvent. A CO
     * notification updates the instances grid if it is on top, tells the dashboard provider, and
     * then navigates asynchronously on the default host.
     */
    private void onNotificationClick(Notification notification) {
        if (notification instanceof AboveFragment.ScreenNotification) {
            NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
            Bundle arguments = new Bundle(1);
            arguments.putBoolean("extra_data_set_updated", true);
            Class<? extends AboveFragment> screenClass = ((AboveFragment.ScreenNotification) notification).getResponsibleScreenClass();
            NavigationPage page = new NavigationPage.Builder()
                    .setArguments(arguments)
                    .buildForClass(screenClass);
            navigationManager.navigateTo(page);
            notificationManager.remove(notification);
            eventBus.post(new ScreenNotificationEvent(screenClass));
        } else if (notification instanceof CONotification) {
            CONotification coNotification = (CONotification) notification;
            int customObjectId = coNotification.getCoID();
            int viewId = coNotification.getViewID();
            CustomActionResultTarget target = coNotification.getTarget();
            log.toDebug(String.format("CO notification clicked, CO '%d', view '%d'", customObjectId, viewId));
            NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);

            // The ids are attached only when the top page is exactly the instances grid class.
            if (navigationManager.getTopPage().getClass().equals(CustomInstancesFragment.class)) {
                Bundle arguments = makeNotificationBundle(customObjectId, viewId);
                addArgumentsToCurrentPage(arguments);
            }

            ActivityDashboardNotificationProvider activityDashboardNotificationProvider = DependencyInjector.getInstance(ActivityDashboardNotificationProviderImpl.class);
            activityDashboardNotificationProvider.onOpenFromStatusBar(coNotification);

            MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
            final String server = multiServerProvider.getDefaultHost();
            final NavigationHelper navigationHelper = NavigationHelperProvider.getNavigationHelper();

            // Example: a FORM target with records whose first id is 17 opens the form for record
            // 17; a FORM target with an empty or null record list falls back to the view.
            if (target == CustomActionResultTarget.FORM && coNotification.getRecords() != null && !coNotification.getRecords().isEmpty()) {
                final int recordId = coNotification.getRecords().get(0).id;
                navigationHelper.navigateToFormAsync(server, customObjectId, recordId);
            } else {
                navigationHelper.navigateToViewAsync(server, customObjectId, viewId);
            }
        }
    }

    /**
     * The grid page reads these two keys to see which object and view the notification refers to.
     */
    private Bundle makeNotificationBundle(int customObjectId, int viewId) {
        Bundle bundle = new Bundle(2);
        bundle.putInt("notification_co_id", customObjectId);
        bundle.putInt("notification_view_id", viewId);
        return bundle;
    }

    /**
     * When the top page has no arguments, a bundle is created first; putAll then overwrites any
     * keys it already had with the same names.
     */
    private void addArgumentsToCurrentPage(Bundle arguments) {
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        AboveFragment top = navigationManager.getTopPage();
        if (top.getArguments() == null) {
            top.setArguments(new Bundle(arguments.size()));
        }

        top.getArguments().putAll(arguments);
    }

    /**
     * Reads the launching intent's data, and any data URI returns true after
     * openCustomObjectByLink runs, including an SSO URI that the method then ignores.
     */
    @Override
    public boolean checkIsOpenedByCOLink() {
        if (getIntent() != null) {
            coLink = getIntent().getData();
            if (coLink != null) {
                openCustomObjectByLink();
                return true;
            }
        }

        return false;
    }

    /**
     * The first two path segments are the object id and the instance id. Example: /12/345 opens
     * the form for instance 345 of object 12 on the default host, while /12 alone or /abc/345
     * opens nothing, the latter logging the parse error.
     */
    private void openCustomObjectByLink() {
        if (coLink.getHost().equals(SSO_HOST_URL)) {
            return;
        }

        List<String> params = coLink.getPathSegments();
        if (params.size() > 1) {
            String coId = params.get(0);
            String ciId = params.get(1);
            int customObjectId = -1;
            int customInstanceId = -1;
            boolean idsParsed = false;
            try {
                customObjectId = Integer.valueOf(coId);
                customInstanceId = Integer.valueOf(ciId);
                idsParsed = true;
            } catch (NumberFormatException e) {
                log.toError(e);
            }
            if (idsParsed) {
                log.toDebug(String.format("Open custom instance '%d' of custom object '%d' from link", customInstanceId, customObjectId));
                MultiServerProvider multiServerProvider =  DependencyInjector.getInstance(MultiServerProviderImpl.class);
                final String defaultHost = multiServerProvider.getDefaultHost();
                CONavigationHelper.navigateToForm(defaultHost, customObjectId, customInstanceId);
            }
        }

        // Clearing both coLink and the intent data means the link is used once; SSO links return
        // early above and are not cleared.
        coLink = null;
        if (getIntent() != null) {
            getIntent().setData(null);
        }
    }

    /**
     * After logging, the result is routed by request code ordinal; codes other than the two
     * handled ones are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        log.toDebug(String.format(Locale.US, "onRequestPermissionsResult, request code: %d", requestCode));
        log.toDebug(String.format("Permissions: %s", Arrays.toString(permissions)));
        log.toDebug(String.format("Grant results: %s", Arrays.toString(grantResults)));


        if (requestCode == PermissionRequestCode.MEDIA_ACTIVITY__RECORD_AUDIO.ordinal()) {
            handleRecordAudioPermissionResult(grantResults);
        } else if (requestCode == PermissionRequestCode.MAIN_ACTIVITY__ALL_NEEDED.ordinal()) {
            handleAllNeededPermissionsResult(permissions, grantResults);
        }
    }

    /**
     * An empty result array, as when the request is cancelled, counts as denied and leads to the
     * dialog that points to system settings.
     */
    private void handleRecordAudioPermissionResult(int[] grantResults) {
        if (grantResults.length == 0 || !PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_audio_setting);
        }
    }

    /**
     * Runs only on Android 11 and above. Example: the user picks "while using the app" in the
     * first prompt; that result has no background permission, foreground is granted and background
     * is not, so the flag is reset and background is requested. When that second result arrives,
     * it contains the background permission and the method returns, so the request does not loop.
     */
    private void handleAllNeededPermissionsResult(final String[] permissions,
                                                  final int[] grantResults) {
        // On Android 11+ location permissions must be requested in separate -
        // first foreground ("While using the app"), then background ("Allow all the time").
        // If only foreground has been granted, background location is requested again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        boolean backgroundLocationReqested = Arrays.asList(permissions).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (backgroundLocationReqested) {
            return;
        }

        final boolean foregroundGranted = PermissionHelper.INSTANCE.foregroundLocationGranted(this);
        final boolean backgroundGranted = PermissionHelper.INSTANCE.backgroundLocationGranted(this);

        if (foregroundGranted && !backgroundGranted) {
            permissionsRequested = false;
            checkAndRequestAllNeededPermissions();
        }
    }

    /**
     * Replaces both the burger click handler and its icon; showBurgerButton restores both.
     */
    @Override
    public void showBackArrowButton(View.OnClickListener listener) {
        drawerButton.setOnClickListener(listener);
        Drawable backArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_left_white_24dp, null);
        drawerButton.setImageDrawable(backArrow);
        drawerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setBurgerButtonClickListener(BurgerButtonClickListener listener) {
        this.burgerButtonClickListener = listener;
    }

    /**
     * Calls the default drawer handler directly, bypassing burgerButtonClickListener, unlike a
     * real tap.
     */
    @Override
    public void forceBurgerButtonClick() {
        if (this.mainDrawerArrowClickListener != null && this.drawerButton != null) {
            this.mainDrawerArrowClickListener.onClick(this.drawerButton);
        }
    }

    /**
     * "Yes" recreates the activity and the other buttons do nothing; the dialog is shown through
     * DialogProvider under the tag "restart_activity".
     */
    @Override
    public void showRestartAppDialog(String title, String messageText) {
        SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                .setTitle(title)
                .setVisualValue(messageText)
                .makeNegativeButton("No")
                .makePositiveButton("Yes")
                .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        recreate();
                    }

                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onClearClick() {

                    }
                })
                .build();
        DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
        dialogProvider.show(dialog, "restart_activity");
    }

    /**
     * Inflating the last menu again makes setupMenuItems check each item's availability against
     * the current top page.
     */
    @Override
    public void invalidateActionbarMenu() {
        if(toolbarMenuId == 0) {
            log.toTrace("MainActivity.invalidateActionbarMenu toolbarMenuId == 0");
            return;
        }

        changeActionBarMenu(toolbarMenuId);
    }


    @Override
    public void setActionBarTitleClickListener(View.OnClickListener listener) {
        actionBarTitle.setOnClickListener(listener);
    }

    /**
     * Does nothing if the title view has not been set up.
     */
    @Override
    public void setActionBarLongClickListener(View.OnLongClickListener listener) {
        if (actionBarTitle != null){
            actionBarTitle.setOnLongClickListener(listener);
        }
    }


    @Override
    public void setSecure(boolean secure) {
    }

    private void clearSecureFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Showing content closes the left drawer; showFragment calls this 100 ms after each page
     * change.
     */
    @Override
    public void showContent() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * The drawer opens only when it is not locked closed and the menu presenter is registered; the
     * presenter then refreshes its connection and sync status.
     */
    @Override
    public void showMenu() {
        if (isMenuEnabled() && DependencyInjector.containsSingleton(MainMenuPresenterImpl.class)) {
            drawerLayout.openDrawer(Gravity.START);

            final MainMenuPresenter presenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
            presenter.refreshConnectionStatus();
            presenter.refreshSyncResourcesStatus();
        }
    }

    /**
     * Any lock mode other than LOCKED_CLOSED counts as enabled, including LOCKED_OPEN.
     */
    private boolean isMenuEnabled() {
        return (drawerLayout.getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        if (enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        }
    }

    @Override
    public boolean isMenuShowing() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Clears and inflates the menu, filters it through setupMenuItems, and posts
     * ActionBarMenuCreatedEvent so subscribers can adjust the new menu; the post is skipped before
     * listenEvents has run.
     */
    @Override
    public void changeActionBarMenu(final int menuID) {
        log.toDebug(String.format("MainActivity.changeActionBarMenu set menuID = %d", menuID));
        toolbarMenuId = menuID;
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuID);
        log.toDebug("Create options menu");
        menu = toolbar.getMenu();
        setupMenuItems(menu);

        if (eventBus != null) {
            eventBus.post(new ActionBarMenuCreatedEvent(MainActivity.this, menu));
        }
    }

    /**
     * Each item the top page rejects is hidden; with no top page, every item is hidden. Allowed
     * items with submenus are handled recursively, and leaf items get a click handler.
     */
    private void setupMenuItems(final Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            NavigationManager manager = DependencyInjector.getInstance(NavigationManager.class);
            AboveFragment top = manager.getTopPage();
            // The top page is looked up again for each item.
            if (top != null && top.isMenuItemAvailable(menuItem)) {
                if (menuItem.hasSubMenu()) {
                    setupMenuItems(menuItem.getSubMenu());
                } else {
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            DependencyInjector.getInstance(NavigationManager.class).getTopPage().onMenuItemSelected(menuItem);
                            // The handler finds the top page at click time, and returning false
                            // leaves the normal menu item handling running.
                            return false;
                        }
                    });
                }
            } else {
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * Replaces the content container with the page, runs the commit at once so the page is
     * attached before any pending result reaches it, delivers and clears that result, then closes
     * the drawer 100 ms later.
     */
    @Override
    public void showFragment(AboveFragment fragment) {
        // commitAllowingStateLoss avoids an exception when this runs after onSaveInstanceState.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
        try{
            // Any exception from running the pending transactions is logged, and the method
            // carries on.
            getSupportFragmentManager().executePendingTransactions();
        }catch(Exception e){
            log.toError(e);
        }
        if (activityResultHolder != null) {
            log.toTrace(String.format("Delegate pending activity result to %s", fragment.getClass().getSimpleName()));
            fragment.onActivityResult(activityResultHolder.requestCode, activityResultHolder.resultCode, activityResultHolder.data);
            activityResultHolder = null;
        }

        // new Handler() binds to the current thread's looper, so this assumes a call from the UI
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showContent();
            }
        }, 100);
    }

    /**
     * Sets this activity as the navigation main view, which back-button delegation relies on, and
     * puts a new menu fragment into the left drawer with an immediate commit each time it is
     * called.
     */
    @Override
    public void showMenuFragment() {
        final NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.setMainView(this);
        final MainMenuFragment mainMenuFragment = new MainMenuFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.leftDrawer, mainMenuFragment).commitNowAllowingStateLoss();
    }

    @Override
    public Class getSubscriberClass() {
        return MainActivity.class;
    }

    /**
     * Events are dispatched by type; any other event type is ignored.
     */
    @Override
    public void onEvent(LanberixEvent event) {
        if (event instanceof ShowScreenEvent) {
            onShowScreenEvent((ShowScreenEvent) event);
        } else if (event instanceof ApplicationStateEvent) {
            onApplicationStateEvent((ApplicationStateEvent) event);
        } else if (event instanceof ShowToastEvent) {
            onShowToastEvent((ShowToastEvent) event);
        } else if (event instanceof MapCacheDownloadingEvent) {
            onMapCacheDownloadingEvent((MapCacheDownloadingEvent) event);
        }
    }

    /**
     * The main view is set first so that navigation in any branch has a view to show pages in.
     */
    private void onShowScreenEvent(ShowScreenEvent event) {
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.setMainView(this);

        if (event.clearNavigationHistory) {
            navigationManager.clearState();
        }

        switch (event.screen) {
            case FIRST_SCREEN_AFTER_LOGIN:
                log.toDebug("Show screen: FIRST_SCREEN_AFTER_LOGIN");
                afterLogin();
                break;
            case LOGIN_SCREEN:
                log.toDebug("Show screen: LOGIN_SCREEN");
                showLoginFragment(event.args);
                showMenuFragment();
                break;
            case RESTORED_SCREEN:
                log.toDebug("Show screen: RESTORED_SCREEN");
                // A restore is attempted only when the saved bundle holds fragments. Each step
                // falls back to the next: restore failure opens the first allowed page, and a
                // failure there shows login.
                if (savedState != null && navigationManager.haveFragmentsInSavedState(savedState)) {
                    tryRestoreStateAndShowTop(navigationManager);
                } else {
                    tryOpenFirstAllowedFragment();
                }
                showMenuFragment();
                break;
        }
    }

    private void tryRestoreStateAndShowTop(NavigationManager navigationManager) {
        try {
            navigationManager.restoreStateAndShowTop(savedState);
        } catch (Exception e) {
            log.toError("restoreStateAndShowTop error");
            log.toError(e);
            tryOpenFirstAllowedFragment();
        }
    }

    private void tryOpenFirstAllowedFragment() {
        try {
            openFirstAllowedFragment();
        } catch (Exception e) {
            log.toError("openFirstAllowedFragment error");
            log.toError(e);
            showLoginFragment();
        }
    }

    /**
     * On logout, the login page is shown unless a pre-login page is already on top. In that case
     * any event arguments are merged into the top page's arguments instead, with no navigation.
     */
    private void onApplicationStateEvent(ApplicationStateEvent event) {
        switch (event.state) {
            case USER_WAS_LOGGED_OUT:
                if (!isShowingPreLoginScreens()) {
                    showLoginFragment(event.args);
                } else if (event.args != null) {
                    NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
                    AboveFragment fragment = navigationManager.getTopPage();
                    if (fragment != null) {
                        if (fragment.getArguments() == null) {
                            fragment.setArguments(new Bundle());
                        }
                        Bundle arguments = fragment.getArguments();
                        arguments.putAll(event.args);
                        fragment.setArguments(arguments);
                    }
                }
                break;
            case NEED_CHANGE_PASSWORD:
                showChangePasswordFragment(event.args);
                break;
        }
    }

    /**
     * Login, confirm-code and connection-checker pages always count as pre-login. Settings counts
     * only without an approved user, because && binds tighter than ||, so !userLoggedIn applies
     * only to the settings check.
     */
    private boolean isShowingPreLoginScreens() {
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        AboveFragment fragment = navigationManager.getTopPage();
        UserProviderImpl userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        boolean userLoggedIn = userProvider.hasApprovedLoggedUser();
        return fragment != null && (fragment.getClass().equals(LoginFragment.class) || fragment.getClass().equals(ConfirmCodeFragment.class) || fragment.getClass().equals(ConnectionCheckerFragment.class)
                || fragment.getClass().equals(SettingsFragment.class) && !userLoggedIn);
    }

    /**
     * Any toast type other than the three listed shows nothing.
     */
    private void onShowToastEvent(ShowToastEvent event) {
        ToastProviderImpl toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        switch (event.type) {
            case INFO:
                toastProvider.showInfo(event.message);
                break;
            case WARNING:
                toastProvider.showWarning(event.message);
                break;
            case ERROR:
                toastProvider.showError(event.message);
                break;
        }
    }

    /**
     * Only the COMPLETED status produces a message; other statuses are ignored.
     */
    private void onMapCacheDownloadingEvent(MapCacheDownloadingEvent event) {
        if (event.status == MapCacheDownloadingEvent.Status.COMPLETED) {
            ToastProviderImpl toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            L10NProviderImpl l10nProvider = DependencyInjector.getInstance(L10NProviderImpl.class);

            toastProvider.showInfo(l10nProvider.getStringFor(R.string.cache_download_completed_message));
        }
    }

    @Override
    public void showLoginFragment() {
        showLoginFragment(null);
    }

    /**
     * If login is already on top, nothing happens and the args are dropped. Otherwise history is
     * cleared and a secure login page is shown without the menu or action bar.
     */
    private void showLoginFragment(Bundle args) {
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);

        if (navigationManager.getTopPage() == null || !navigationManager.getTopPage().getClass().equals(LoginFragment.class)) {
            navigationManager.clearState();
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .secure()
                    .disableMenu()
                    .hideActionBar()
                    .buildForClass(LoginFragment.class);
            navigationManager.navigateTo(navigationPage);
        }
    }

    /**
     * The change-password page is pushed on top without clearing history, and is skipped if it is
     * already on top.
     */
    private void showChangePasswordFragment(Bundle args) {
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);

        if (navigationManager.getTopPage() == null || !navigationManager.getTopPage().getClass().equals(ChangePasswordFragment.class)) {
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .secure()
                    .buildForClass(ChangePasswordFragment.class);
            navigationManager.navigateTo(navigationPage);
        }
    }

    /**
     * Unlike showLoginFragment, this always clears history and navigates, even when login is
     * already showing, so the new SSO arguments reach a fresh page; it also does not mark the page
     * secure.
     */
    private void showLoginFragmentForce(Bundle args) {
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationManager.clearState();
        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .disableMenu()
                .hideActionBar()
                .buildForClass(LoginFragment.class);
        navigationManager.navigateTo(navigationPage);
    }

    private void handleShortcutIntent(Intent intent) {
        final String targetServer = intent.getStringExtra(EXTRA_SHORTCUT_SERVER);
        final int targetCoId = intent.getIntExtra(EXTRA_SHORTCUT_CO_ID, -1);

        // Both extras are required; a missing server or the default id of -1 ignores the intent.
        if (targetServer == null || targetCoId == -1) {
            return;
        }

        if (DependencyInjector.currentSingletons().containsKey(UserProviderImpl.class)) {
            UserProviderImpl userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            if (userProvider.hasApprovedLoggedUser() && !userProvider.isLogoutInProgress()) {
                CONavigationHelper.openCustomObject(targetServer, targetCoId);
                return;
            }
        }

        // Not logged in yet - save for after login
        pendingShortcutServer = targetServer;
        // Replaces any earlier pending shortcut; the last one received wins.
        pendingShortcutCoId = targetCoId;
    }

    /**
     * Clears the dialog queue first. With a link, history is cleared and the first allowed page,
     * the link, the success toast and the version check run in order, and the menu fragment is
     * shown either way. Without a link, the global actions presenter decides what happens after
     * login.
     */
    @Override
    public void afterLogin() {
        final DialogProviderImpl dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
        dialogProvider.clearQueue();

        if (isOpenedByLink()) {
            NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
            navigationManager.clearState();
            try {
                openFirstAllowedFragment();
                openCustomObjectByLink();
                showSuccessLoginMessage();
                checkNewVersion();
            } catch (SecurityException e) {
                // A SecurityException means no screen is allowed; the remaining steps in the try
                // block are skipped and an error toast is shown instead.
                log.toError(e);
                L10NProviderImpl l10NProvider = DependencyInjector.getInstance(L10NProviderImpl.class);
                String message = l10NProvider.getStringFor(R.string.error_no_screen_allowed);
                ToastProviderImpl toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
                toastProvider.showError(message);
            }
            showMenuFragment();
        } else {
            final CustomGlobalActionsPresenter presenter = new CustomGlobalActionsPresenterImpl(this);
            presenter.afterLogin();
        }
    }

    /**
     * Update manager state is cleared before the scheduler runs, so the check starts fresh.
     */
    private void checkNewVersion() {
        DependencyInjector.getInstance(UpdateAppManager.class).clearState();
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        CheckNewVersionJobScheduler checkNewVersionJobScheduler = jobsProvider.getCheckNewVersionJobScheduler();
        checkNewVersionJobScheduler.execute();
    }

    /**
     * The message is the login, a space and a localized suffix, with the offline suffix chosen
     * when no internet is available; for example login "demo" offline gives "demo" followed by
     * that offline text. Without an approved user, no toast appears.
     */
    @Override
    public void showSuccessLoginMessage() {
        L10NProviderImpl l10NProvider = DependencyInjector.getInstance(L10NProviderImpl.class);
        int messageSuffix;

        NetworkManagerImpl networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        if (!networkManager.isInternetAvailable()) {
            messageSuffix = R.string.part_has_been_logged_in_offline;
        } else {
            messageSuffix = R.string.part_has_been_logged_in;
        }

        UserProviderImpl userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        if (userProvider.hasApprovedLoggedUser()) {
            String userLogin = userProvider.getCurrentDefaultHostUser().getLogin();
            String message = userLogin + " " + l10NProvider.getStringFor(messageSuffix);
            ToastProviderImpl toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            toastProvider.showInfo(message);
        }
    }

    @Override
    public void onFragmentActivityCreated() {
        injectGlobalDependencies();
    }

    @Override
    public void runOnUI(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * The main and centered title containers are shown one at a time; each method hides the other.
     */
    @Override
    public void showActionBarMainContainer() {
        actionBarTitleCenteredContainer.setVisibility(View.GONE);
        actionBarMainContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showActionBarTitleCentered() {
        actionBarMainContainer.setVisibility(View.GONE);
        actionBarTitleCenteredContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showActionBar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideActionBar() {
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void setBackgroundProgressVisibility(boolean visibility) {
        ViewUtils.setVisible(backgroundProgress, visibility);
    }

    /**
     * A new notification manager is made on each init and registered as a singleton; onNewIntent
     * uses the field to look up notifications that were tapped.
     */
    private void startHandleNotifications() {
        ActivityNotificationsConfiguration notificationsConfiguration = new ActivityNotificationsConfiguration(this);
        notificationManager = NotificationManagerFactory.makeNewInstance(notificationsConfiguration);
        DependencyInjector.putSingleton(NotificationManager.class, notificationManager);
    }

    /**
     * The menu fragment comes first, setting the main view; the presenter then opens the first
     * page, and only after that is any pending shortcut opened on top of it.
     */
    @Override
    public void openFirstAllowedFragment() {
        showMenuFragment();
        MainMenuPresenter presenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
        presenter.openFirstFragmentAfterLogin();
        navigatePendingShortcutIfNeeded();
    }

    private void navigatePendingShortcutIfNeeded() {
        if (pendingShortcutServer != null && pendingShortcutCoId != -1) {
            final String targetServer = pendingShortcutServer;
            final int targetCoId = pendingShortcutCoId;
            // The fields are cleared before navigating, so the shortcut opens once even if this
            // runs again.
            pendingShortcutServer = null;
            pendingShortcutCoId = -1;
            CONavigationHelper.openCustomObject(targetServer, targetCoId);
        }
    }

    /**
     * Both title views get the same text, so switching containers shows the same title.
     */
    @Override
    public void setActionBarTitle(String title) {
        actionBarTitle.setText(title);
        actionBarTitleCentered.setText(title);
    }

    @Override
    public void showActionBarCover() {
        ViewGroup.LayoutParams params = actionBarCover.getLayoutParams();
        // Example: a toolbar measured at 168 px with dp2 resolving to 6 px gives a 162 px cover;
        // before the toolbar is measured, its height reads 0.
        params.height = toolbar.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.dp2);
        actionBarCover.setLayoutParams(params);
        actionBarCover.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideActionBarCover() {
        actionBarCover.setVisibility(View.GONE);
    }

    @Override
    public void showActionBarTitleIcon(int resource, View.OnClickListener clickListener) {
        actionBarTitleIcon.setImageResource(resource);
        actionBarTitleIcon.setOnClickListener(clickListener);
        int paddingLeft = actionBarTitle.getPaddingLeft();
        int paddingTop = actionBarTitle.getPaddingTop();
        // The larger right padding leaves room for the icon; hideActionBarTitleIcon sets it back
        // to 0.
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.dp20);
        int paddingBottom = actionBarTitle.getPaddingBottom();
        actionBarTitle.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        ViewUtils.setVisible(actionBarTitleIcon, true);
    }

    /**
     * The bus is unregistered before finish so that no events reach this activity while it closes.
     */
    @Override
    public void forceClose() {
        log.toDebug("Force close main activity");

        if (eventBus != null) {
            eventBus.unregister(this);
        }

        finish();
    }

    @Override
    public void hideActionBarTitleIcon() {
        actionBarTitleIcon.setOnClickListener(null);
        ViewUtils.setVisible(actionBarTitleIcon, false);
        int paddingLeft = actionBarTitle.getPaddingLeft();
        int paddingTop = actionBarTitle.getPaddingTop();
        int paddingRight = 0;
        int paddingBottom = actionBarTitle.getPaddingBottom();
        actionBarTitle.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Each subtitle is visible only when its text is non-empty; null or "" hides both.
     */
    @Override
    public void setActionBarSubTitle(String subTitle) {
        actionBarSubTitle.setText(subTitle);
        actionBarSubTitle.invalidate();
        ViewUtils.setVisible(actionBarSubTitle, !TextUtils.isEmpty(subTitle));

        actionBarSubTitleCentered.setText(subTitle);
        actionBarSubTitleCentered.invalidate();
        ViewUtils.setVisible(actionBarSubTitleCentered, !TextUtils.isEmpty(subTitle));
    }

    @Override
    public void setActionBarSubTitleClickListener(View.OnClickListener clickListener) {
        actionBarSubTitle.setOnClickListener(clickListener);
    }

    @Override
    public void showActionBarSubTitle() {
        ViewUtils.setVisible(actionBarSubTitle, true);
    }

    @Override
    public void hideActionBarSubTitle() {
        ViewUtils.setVisible(actionBarSubTitle, false);
    }

    /**
     * Applies the subtitle color and click listener to both subtitle views; the hide variant sets
     * the same color and removes the listeners.
     */
    @Override
    public void showActionBarSubTitleIcon(int resource, View.OnClickListener clickListener) {
        final int color = ContextCompat.getColor(this, R.color.action_bar_subtitle);
        actionBarSubTitle.setTextColor(color);
        actionBarSubTitle.setOnClickListener(clickListener);
        
        actionBarSubTitleCentered.setTextColor(color);
        actionBarSubTitleCentered.setOnClickListener(clickListener);
    }

    @Override
    public void hideActionBarSubTitleIcon() {
        final int color = ContextCompat.getColor(this, R.color.action_bar_subtitle);
        
        actionBarSubTitle.setTextColor(color);
        actionBarSubTitle.setOnClickListener(null);
        
        actionBarSubTitleCentered.setTextColor(color);
        actionBarSubTitleCentered.setOnClickListener(null);
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    /**
     * Alpha goes from 1 to 0.35 over 900 ms and back in reverse, repeating without end, so one
     * full pulse takes 1.8 s; calling again while it runs does nothing.
     */
    @Override
    public void startActionBarSubTitleShimmer() {
        if (subTitleShimmerAnimator != null && subTitleShimmerAnimator.isRunning()) {
            return;
        }

        subTitleShimmerAnimator = ValueAnimator.ofFloat(1f, 0.35f);
        subTitleShimmerAnimator.setDuration(900);
        subTitleShimmerAnimator.setRepeatMode(ValueAnimator.REVERSE);
        subTitleShimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        subTitleShimmerAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        subTitleShimmerAnimator.addUpdateListener(animation -> {
            final float alpha = (float) animation.getAnimatedValue();
            actionBarSubTitle.setAlpha(alpha);
            actionBarSubTitleCentered.setAlpha(alpha);
        });
        subTitleShimmerAnimator.start();
    }

    /**
     * Alpha is reset to 1 even if no animation was running, so the subtitles are never left
     * half-faded.
     */
    @Override
    public void stopActionBarSubTitleShimmer() {
        if (subTitleShimmerAnimator != null) {
            subTitleShimmerAnimator.cancel();
            subTitleShimmerAnimator = null;
        }
        actionBarSubTitle.setAlpha(1f);
        actionBarSubTitleCentered.setAlpha(1f);
    }

    @Override
    public FabSpeedDialView getFabSpeedDial() {
        return fabSpeedDial;
    }

    @Override
    public void showActionbarProgress() {
        ViewUtils.setVisible(actionBarSubTitleProgress, true);
    }

    @Override
    public void hideActionbarProgress() {
        ViewUtils.setVisible(actionBarSubTitleProgress, false);
    }

    @Override
    public void hideDrawerButton() {
        drawerButton.setVisibility(View.GONE);
    }

    /**
     * A tap runs the default drawer handler when no hook is set or when the hook returns true.
     */
    @Override
    public void showBurgerButton() {
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (burgerButtonClickListener == null || burgerButtonClickListener.onBurgerButtonClick()) {
                    mainDrawerArrowClickListener.onClick(v);
                }
            }
        });

        drawerButton.setImageDrawable(burgerArrowDrawable);
        drawerButton.setVisibility(View.VISIBLE);
    }

    /**
     * A cached coLink wins. Otherwise the launching intent's data is used only when it did not
     * come from a push notification; for example, a status-bar launch that carries data returns
     * false.
     */
    private boolean isOpenedByLink() {
        if (coLink != null) {
            return true;
        }

        if (getIntent() != null) {
            boolean receivedPushNotification = getIntent().getBooleanExtra("com.lanberix.notification.NOTIFICATION_RECEIVED", false);
            if (!receivedPushNotification) {
                this.coLink = getIntent().getData();
            }
        }

        return this.coLink != null;
    }

    /**
     * Returns the measured size, which is 0 before the first layout pass or when the container is
     * missing.
     */
    @Override
    public int getContentMaxHeight() {
        View view = findViewById(R.id.content);
        if (view != null) {
            return view.getMeasuredHeight();
        } else {
            return 0;
        }
    }

    @Override
    public int getContentMaxWidth() {
        View view = findViewById(R.id.content);
        if (view != null) {
            return view.getMeasuredWidth();
        } else {
            return 0;
        }
    }

    /**
     * Every trim level clears the osmdroid bitmap pool; RUNNING_LOW and RUNNING_CRITICAL are also
     * logged as errors.
     */
    @Override
    public void onTrimMemory(int level) {
        log.toDebug(String.format("onTrimMemory: %d", level));
        BitmapPool.getInstance().clearBitmapPool();
        if (level == TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            log.toError("Critically low memory");
        }
    }

    /**
     * Only one listener is kept; each setOnSignatureListener call replaces it, and null stops
     * notifications.
     */
    public interface SignatureResultListener {
        void onResult(boolean success);
    }

    public void setOnSignatureListener(SignatureResultListener listener) {
        this.signatureResultListener = listener;
    }
}
