/*
 * Coordinates the app process's lifecycle around one lazily created shared instance, which owns a
 * main-thread Handler and three executors. Static hooks called from activities, push handling and
 * background jobs create that instance on demand and queue initialization on the single-threaded
 * global executor: a UI init task at most once per instance, or a background init task that counts
 * down a latch. Push and background actions wait on that latch and then poll until the global
 * executor is idle before they run. Once UI init has subscribed to the event bus,
 * application-state, main-activity and media-activity events queue login, logout, exit or resume
 * tasks on the same global executor, so those tasks run one after another in submit order. The
 * exit task stops all executors and ends the process unless the forbidExit flag is set.
 */
package com.lanberix.streamline.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.injector.NetProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.gallery.Gallery;
import com.lanberix.streamline.BuildConfig;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.PreferencesProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.delegate.ReduceLogsSize;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.EncryptedPreferences;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.model.SessionStatus;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobScheduler;
import com.lanberix.streamline.domain.usecase.ModelSyncJobScheduler;
import com.lanberix.streamline.events.ApplicationStateEvent;
import com.lanberix.streamline.events.MainActivityEvent;
import com.lanberix.streamline.events.MediaActivityEvent;
import com.lanberix.streamline.events.ShowScreenEvent;
import com.lanberix.streamline.events.ShowToastEvent;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.net.HttpClients;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.notification.NotificationManagerFactory;
import com.lanberix.streamline.notification.impl.NoActivityNotificationsConfiguration;
import com.lanberix.streamline.ui.GalleryConsumer;
import com.lanberix.streamline.ui.activity.StreamlineActivity;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.SecureChars;
import com.lanberix.streamline.utils.crashlog.CrashReportLogger;
import com.lanberix.streamline.utils.crashlog.CrashReportSender;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.osmdroid.config.Configuration;

/**
 * Acts both as the event-bus subscriber and as a user-config listener; UI init registers it with
 * the config provider, and getKey supplies the settingHost key that the listener is tied to.
 */
public class StreamlineEntryPoint implements LanberixEventSubscriber, ConfigProvider.UserConfigChangedListener {
    /**
     * Tag for the fast-login progress dialog; showFastLoginProgress and hideFastLoginProgress must
     * use the same tag for the hide to find the dialog.
     */
    private static final String TAG_FAST_LOGIN_PROGRESS = "fast_login_progress";

    /**
     * Shared instance, read and written from the main thread and from executor threads (stopWork
     * sets it to null), hence volatile.
     */
    private static volatile StreamlineEntryPoint instance;

    private static final Logger log = LoggerFactory.getLogger(StreamlineEntryPoint.class);

    /**
     * Source of the application context and of the stopService call on exit.
     */
    private StreamlineApplication application;
    /**
     * Bound to the main looper, so work posted here (hiding the login dialog, subscribing to
     * events) runs on the UI thread whichever thread posts it.
     */
    private Handler handler;
    /**
     * Non-null once UI init has been submitted; this keeps a second UI init from being queued on
     * the same instance.
     */
    private InitForUITask initForUITask;

    /**
     * Runs init, login, logout, exit, resume and pre-install tasks strictly one at a time in
     * submit order; isRunningGlobalTasks inspects it to hold back push and background actions.
     */
    protected ExecutorService globalSerialTaskExecutor;
    /**
     * Pool for work that must not block the global queue, such as crash-reporting setup during UI
     * init and log trimming on resume.
     */
    protected ExecutorService backgroundTaskExecutor;
    /**
     * Push actions run here after waiting on their latch and on the global executor.
     */
    protected ExecutorService pushTaskExecutor;
    /**
     * While true, ExitTask skips stopping the service and System.exit. It is set by onMainUIEnter
     * and onMainActivityEvent and cleared only by NEED_EXIT_APPLICATION; volatile because ExitTask
     * reads it on the global executor thread.
     */
    private volatile boolean forbidExit = false;

    /**
     * Only builds the handler and executors; no initialization runs until a static hook submits a
     * task.
     */
    protected StreamlineEntryPoint(StreamlineApplication application) {
        this.application = application;
        handler = new Handler(Looper.getMainLooper());

        // Single thread: global tasks are executed one at a time.
        globalSerialTaskExecutor = Executors.newFixedThreadPool(1);

        // Up to three background tasks may run concurrently; more are queued by the fixed pool.
        int maxBackgroundThreads = 3;
        backgroundTaskExecutor = Executors.newFixedThreadPool(maxBackgroundThreads);

        // Push notifications are handled one at a time on their own thread.
        int maxPushTasksThreads = 1;
        pushTaskExecutor = Executors.newFixedThreadPool(maxPushTasksThreads);
    }

    /**
     * Call this method before new application initializes.
     */
    public static void onApplicationCreated() {
        // If an instance survived from earlier, stopWork nulls it and shuts its executors, so the
        // next hook builds a fresh instance with new executors.
        log.toTrace("Streamline service: on application created");
        if (instance != null) {
            instance.stopWork();
        }
    }

    /**
     * Creates the instance if needed and forbids process exit; it submits no initialization task
     * itself.
     */
    public static void onMainUIEnter(MainActivity activity) {
        log.toTrace("Streamline service: on main UI enter");

        if (instance == null) {
            instance = new StreamlineEntryPoint(activity.getStreamlineApplication());
        }
        instance.forbidExit();
    }

    /**
     * Call this method in {@link StreamlineActivity#onCreate(Bundle)} when new activity is launched to application.
     *
     * @param activity {@link StreamlineActivity}
     */
    public static void onActivityCreated(StreamlineActivity activity) {
        // Passing false makes the UI init take the normal-start branch, which schedules the
        // new-version check.
        log.toTrace(String.format("Streamline service: on activity created %s", activity));
        if (instance == null) {
            instance = new StreamlineEntryPoint(activity.getStreamlineApplication());
        }
        instance.checkIsInitializedForUI(false);
    }

    /**
     * Call this method in {@link StreamlineActivity#onCreate(Bundle)} when activity is launched from restored state.
     *
     * @param activity {@link StreamlineActivity}
     */
    public static void onActivityRestored(StreamlineActivity activity) {
        // Passing true makes the UI init restore state for a stored user instead of scheduling the
        // version check.
        log.toTrace(String.format("Streamline service: on activity restored %s", activity));
        if (instance == null) {
            instance = new StreamlineEntryPoint(activity.getStreamlineApplication());
        }
        instance.checkIsInitializedForUI(true);
    }

    /**
     * Call this method in {@link StreamlineActivity#onRestart()}.
     *
     * @param activity {@link StreamlineActivity}
     */
    public static void onActivityRestarted(StreamlineActivity activity) {
        // UI init is queued only when no instance existed; with an existing instance this call
        // does nothing.
        log.toTrace(String.format("Streamline service: on activity restarted %s", activity));
        if (instance == null) {
            instance = new StreamlineEntryPoint(activity.getStreamlineApplication());
            instance.checkIsInitializedForUI(true);
        }
    }

    public static void onPushNotificationReceived(StreamlineApplication application, Runnable action) {
        // Returns at once; the action runs later on the push executor.
        log.toTrace("Streamline service: on push notification received");
        if (instance == null) {
            instance = new StreamlineEntryPoint(application);
        }
        // The latch starts at one and is released in CheckInitForBGTask's finally block, so the
        // push action waits until background init has ended, with or without an error.
        CountDownLatch latch = new CountDownLatch(1);
        instance.checkIsInitializedForBG(latch);
        // Queued after the init task was submitted, so the push thread blocks on the latch while
        // the global thread prepares state.
        instance.invokePushAction(latch, action);
    }

    /**
     * Prepares state for background tasks. The latch is counted down when preparation is finished.
     *
     * @param application {@link StreamlineApplication}
     * @param latch       {@link CountDownLatch}
     */
    public static void onBackgroundTaskPreExecute(StreamlineApplication application, CountDownLatch latch) {
        // The caller owns the latch and may wait on it; it is counted down even if a preparation
        // step throws.
        log.toTrace("Streamline service: on background task pre execute");
        if (instance == null) {
            instance = new StreamlineEntryPoint(application);
        }
        instance.checkIsInitializedForBG(latch);
    }

    /**
     * Checks if there is already a task being executed by {@link #globalSerialTaskExecutor}
     *
     * @return {@code true} if some task running at the moment
     */
    public static boolean isRunningGlobalTasks() {
        // A null instance counts as no running tasks.
        try {
            if (instance == null) {
                return false;
            }
            // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor; if
            // it fails, the catch logs and false is returned.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) instance.globalSerialTaskExecutor;
            // getActiveCount reports threads currently running a task, so tasks queued but not yet
            // started are not counted.
            return executor.getActiveCount() > 0;

        } catch (Exception e) {
            log.toError(e);
        }

        return false;
    }

    public static void beforeInstallNewAPK() {
        log.toTrace("Streamline service: before install new apk");
        if (instance != null) {
            // Going through the global executor makes the logout and shutdown run after every task
            // already queued there; with no instance nothing happens.
            instance.globalSerialTaskExecutor.submit(new BeforeInstallNewAPKTask());
        }
    }

    /**
     * The first call on an instance decides the mode. For example, onActivityCreated then
     * onActivityRestored queues a single task with restore false, and the second call is ignored.
     */
    private void checkIsInitializedForUI(boolean activityIsRestored) {
        if (initForUITask == null) {
            initForUITask = new InitForUITask(activityIsRestored);
            globalSerialTaskExecutor.submit(initForUITask);
        }
    }

    /**
     * Unlike UI init this is not guarded, so each call queues another preparation task; several of
     * its steps skip creation when the singleton already exists.
     */
    private void checkIsInitializedForBG(CountDownLatch latch) {
        globalSerialTaskExecutor.submit(new CheckInitForBGTask(latch));
    }

    @Override
    public Class getSubscriberClass() {
        return StreamlineEntryPoint.class;
    }

    /**
     * Dispatches by runtime type to the three handlers; any other event type is ignored. Events
     * arrive only after listenEvents has run at the end of UI init.
     */
    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        // After stopWork has nulled the instance, late events are logged and dropped.
        if (instance == null) {
            log.toError("Cannot handle events yet, initialize task is not completed");
            return;
        }

        if (lanberixEvent instanceof ApplicationStateEvent) {
            onApplicationStateEvent((ApplicationStateEvent) lanberixEvent);

        } else if (lanberixEvent instanceof MainActivityEvent) {
            onMainActivityEvent((MainActivityEvent) lanberixEvent);

        } else if (lanberixEvent instanceof MediaActivityEvent) {
            onMediaActivityEvent((MediaActivityEvent) lanberixEvent);
        }
    }

    /**
     * Unregisters from the event bus and shuts down the global, background and push task executors.
     */
    private void stopWork() {
        // Clearing the instance first means hooks called after this point build a new instance
        // instead of reusing executors that are shutting down.
        log.toTrace("Streamline service: stop work");

        try {
            instance = null;
            LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
            // Unregistering stops onEvent from receiving further events on this object.
            eventBus.unregister(this);

            // shutdown lets submitted tasks finish, including an ExitTask that called this, but
            // rejects new submissions; any exception is logged so the exit path can continue.
            if (globalSerialTaskExecutor != null) {
                globalSerialTaskExecutor.shutdown();
            }
            if (backgroundTaskExecutor != null) {
                backgroundTaskExecutor.shutdown();
            }
            if (pushTaskExecutor != null) {
                pushTaskExecutor.shutdown();
            }

        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Handles the main activity's start or restore; marking exit as forbidden keeps a pending
     * ExitTask from ending the process while this UI is present.
     */
    protected void onMainActivityEvent(MainActivityEvent taskEvent) {
        forbidExit = true;

        LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);
        DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);

        dialogProvider.resetConfiguration();
        // Removing the sticky event keeps it from being delivered again to a later registration.
        eventBus.removeSticky(taskEvent);

        switch (taskEvent.state) {
            case MAIN_ACTIVITY_STARTED_NORMALLY:
                // With the save-password setting off, a logout is queued on the global executor
                // and the login screen is posted immediately, without waiting for the logout.
                if (configProvider.getBoolBy("settingSavePassword")) {
                    // An approved user with no logout in progress goes straight to the first
                    // screen after login.
                    if (userProvider.hasApprovedLoggedUser() && !userProvider.isLogoutInProgress()) {
                        log.toTrace("User is already logged in");
                        eventBus.post(new ShowScreenEvent(this, ShowScreenEvent.Screen.FIRST_SCREEN_AFTER_LOGIN, true));

                    } else {
                        String lastLoggedName = configProvider.getStringBy("last_logged_user", false);
                        char[] password = configProvider.getCharsBy("last_logged_user_password", false);
                        // This only tests whether stored credentials are present; nothing is
                        // checked against a server here.
                        boolean passwordIsWrong = TextUtils.isEmpty(lastLoggedName) || SecureChars.isEmpty(password);

                        // The plain login screen is chosen only when credentials are missing and
                        // two-factor is off for that name on the default host. For example, a
                        // present name with an empty password and two-factor on falls through to
                        // the session-status check below.
                        if (passwordIsWrong && userProvider.twoFactorIsOff(multiServerProvider.getDefaultHost(), lastLoggedName)) {
                            SecureChars.clear(password);
                            postEventShowLoginScreen();

                        } else {
                            SessionStatus status = SessionStatus.APPROVED;
                            // The stored status is compared with APPROVED, and -1 is the default
                            // when nothing is stored; only an approved session starts the fast
                            // login.
                            if (status.isEqual(configProvider.getIntBy("last_logged_user_session_status", -1, false))) {
                                // The password is cleared here because LoginTask reads the stored
                                // credentials again itself.
                                SecureChars.clear(password);
                                // LoginTask sets this flag back to false before it logs in.
                                userProvider.setIsWaitingForLogin(multiServerProvider.getDefaultHost(), true);

                                //
                                // Block the UI while the stored credentials are used to log in
                                //
                                showFastLoginProgress(dialogProvider);
                                // The progress dialog is shown before the task is queued;
                                // LoginTask hides it in its finally block through the main-thread
                                // handler.
                                globalSerialTaskExecutor.submit(new LoginTask());

                            } else {
                                SecureChars.clear(password);
                                // Any other stored status shows the login screen with the last
                                // user name filled in.
                                Bundle args = new Bundle(2);
                                args.putString("extra_username", lastLoggedName);
                                postEventShowLoginScreen(args);
                            }
                        }
                    }

                } else {
                    globalSerialTaskExecutor.submit(() -> loginProvider.logout(true));
                    postEventShowLoginScreen();
                }
                break;

            case MAIN_ACTIVITY_RESTORED_AFTER_KILL:
                // Queued behind the UI init that subscribed this object to events, so restored
                // state is handled after initialization.
                globalSerialTaskExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        log.toDebug("Start restore after kill activity task");

                        LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);
                        // With neither a logged-in user nor a stored user, the user has to log in
                        // again.
                        if (!userProvider.hasLoggedUser() && !loginProvider.hasStoredUser()) {
                            postEventShowLoginScreen();

                        } else {
                            if (!userProvider.hasLoggedUser()) {
                                // State for the stored user is restored only when no user is
                                // logged in yet, and the restored screen is then requested.
                                loginProvider.restoreApplicationStateForUser();
                            }
                            // Inside the anonymous Runnable, this refers to the Runnable, which
                            // becomes the event's source.
                            eventBus.post(new ShowScreenEvent(this,
                                    ShowScreenEvent.Screen.RESTORED_SCREEN, false));
                        }
                    }
                });
                break;
        }
    }

    /**
     * Each handled state queues a task on the global executor; states not listed, such as the
     * LOGOUT_PROCESS_STARTED that LogoutTask posts, are ignored.
     */
    private void onApplicationStateEvent(ApplicationStateEvent taskEvent) {
        switch (taskEvent.state) {
            case NEED_MAKE_LOGOUT:
                globalSerialTaskExecutor.submit(new LogoutTask());
                break;

            case NEED_EXIT_APPLICATION:
                // ExitTask reads the flag only at its last step, so a main-activity event handled
                // before then sets it again and keeps the process alive.
                forbidExit = false;
                globalSerialTaskExecutor.submit(new ExitTask());
                break;

            case ACTIVITY_RESUME:
                globalSerialTaskExecutor.submit(new ApplicationResumeTask());
                break;
        }
    }

    /**
     * Builds a non-cancelable progress dialog titled with the localized logging-in string and
     * shows it under the fast-login tag.
     */
    private void showFastLoginProgress(DialogProvider dialogProvider) {
        L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);

        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setTitle(l10n.getStringFor(R.string.logging_in));
        progressDialogFragment.setMessageIsHidden(true);
        progressDialogFragment.setCancelable(false);
        // Threshold of 50 seconds, converted here to 50,000 ms.
        progressDialogFragment.setThresholdInMillis(TimeUnit.SECONDS.toMillis(50));
        progressDialogFragment.setCancelOnBackButtonPress(true);

        dialogProvider.show(progressDialogFragment, TAG_FAST_LOGIN_PROGRESS);
    }

    /**
     * Called from LoginTask on the global executor thread, so the hide is posted to the main
     * thread.
     */
    private void hideFastLoginProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
                dialogProvider.hide(TAG_FAST_LOGIN_PROGRESS);
            }
        });
    }

    protected void postEventShowLoginScreen() {
        postEventShowLoginScreen(null);
    }

    /**
     * A null args bundle gives a login screen with no prefilled user name.
     */
    protected void postEventShowLoginScreen(Bundle args) {
        LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);

        ShowScreenEvent event = new ShowScreenEvent(this, ShowScreenEvent.Screen.LOGIN_SCREEN, true);
        event.args = args;
        eventBus.post(event);
    }

    private void onMediaActivityEvent(MediaActivityEvent taskEvent) {
        LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        // The sticky media event is removed before the activity is initialized on the delivering
        // thread, so it is not handed out again.
        eventBus.removeSticky(taskEvent);
        taskEvent.activity.init();
    }

    private void forbidExit() {
        forbidExit = true;
    }

    /**
     * Same scheduling as push actions, but on the three-thread background pool.
     */
    private void invokeBackgroundAction(final CountDownLatch latch, final Runnable action) {
        log.toTrace(String.format("Streamline service: schedule  BG task task %s", action));
        invokeActionOnExecutor(backgroundTaskExecutor, latch, action);
    }

    private void invokePushAction(final CountDownLatch latch, final Runnable action) {
        log.toTrace(String.format("Streamline service: schedule push task %s", action));
        invokeActionOnExecutor(pushTaskExecutor, latch, action);
    }

    /**
     * Wraps the action so the executor thread first waits for the latch, then for the global
     * executor to go idle, and only then runs it.
     */
    private void invokeActionOnExecutor(ExecutorService executor, final CountDownLatch latch,
                                        final Runnable executeAction) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the wait is interrupted, the error is logged and the task goes on,
                    // without knowing whether preparation has finished.
                    latch.await();
                } catch (InterruptedException e) {
                    log.toError(e);
                }

                log.toTrace(String.format("Streamline service: start execute background task %s", executeAction));

                // Polls every 3 seconds. For example, a global task lasting 7 seconds holds the
                // action through three sleeps, about 9 seconds; an interrupt during a sleep
                // abandons the action.
                while (isRunningGlobalTasks()) {
                    try {
                        log.toTrace(String.format("Wait global tasks to be completed before run %s", executeAction));
                        TimeUnit.SECONDS.sleep(3);

                    } catch (InterruptedException e) {
                        log.toError(e);
                        return;
                    }
                }

                // The action is dropped with logs when the shared instance is gone or this
                // object's global executor has shut down, such as after stopWork.
                if (instance == null || globalSerialTaskExecutor.isShutdown()) {
                    log.toError(String.format("Streamline service: cannot execute background task %s", executeAction));
                    log.toError(String.format("Streamline service: instance = %s", instance));
                    log.toError(String.format("Streamline service: global task executor is shutdown = %s", globalSerialTaskExecutor.isShutdown()));

                } else {
                    executeAction.run();
                }
            }
        });
    }

    /**
     * Server-side part of logout and exit. Any exception is logged, so the callers still go on
     * with the local logout.
     */
    private void logoutFromServer() {
        try {
            NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

            // Notified before the server call whether or not a request is sent.
            networkManager.beforeLogout();
            // The server is contacted only for a logged-in user who has internet access and did
            // not log in offline.
            if (userProvider.hasLoggedUser()
                    && networkManager.isInternetAvailable()
                    && !userProvider.isUserLoggedInOffline()) {
                loginProvider.logoutFromServer();
            }

        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * The settingHost key passed through EncryptedPreferences.hashPrefKey identifies which config
     * entry this listener is tied to.
     */
    @Override
    public String getKey() {
        return EncryptedPreferences.hashPrefKey("settingHost");
    }

    /**
     * Runs when that entry changes. The server configuration is refreshed and the update state
     * cleared before the version check is scheduled, so the check follows the new configuration.
     */
    @Override
    public void onConfigChanged() {
        MultiServerProviderImpl multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        multiServerProvider.updateConfiguration();

        UpdateAppManager updateAppManager = DependencyInjector.getInstance(UpdateAppManager.class);
        updateAppManager.clearState();
        startCheckNewVersionActionIfNeeded();
    }

    /**
     * No condition of its own: the scheduler's execute is called each time.
     */
    private void startCheckNewVersionActionIfNeeded() {
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        CheckNewVersionJobScheduler checkNewVersionJobScheduler = jobsProvider.getCheckNewVersionJobScheduler();
        checkNewVersionJobScheduler.execute();
    }

    /**
     * Fast login with stored credentials, run on the global executor; the finally block hides the
     * progress dialog whether login returns early, finishes or throws.
     */
    private final class LoginTask implements Runnable {
        @Override
        public void run() {
            log.toTrace("Streamline service: start login task");

            try {
                login();

            } finally {
                hideFastLoginProgress();
            }

            log.toTrace("Streamline service: end login task");
        }

        private void login() {
            LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
            ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
            LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

            String lastLoggedName = configProvider.getStringBy("last_logged_user", false);
            char[] password = configProvider.getCharsBy("last_logged_user_password", false);
            // Rechecks the credentials and bails out to a plain login screen if the name or
            // password is empty or two-factor is on. For example, a name and password with
            // two-factor on, which the event handler passes on because the session is APPROVED,
            // ends here.
            if (TextUtils.isEmpty(lastLoggedName) || SecureChars.isEmpty(password) || !userProvider.twoFactorIsOff(multiServerProvider.getDefaultHost(), lastLoggedName)) {
                SecureChars.clear(password);
                postEventShowLoginScreen();
                return;
            }

            // Clears the waiting flag that the event handler set before queueing this task.
            userProvider.setIsWaitingForLogin(multiServerProvider.getDefaultHost(), false);
            try {
                // Cleared so the fresh login is not taken for a logout that is still running.
                userProvider.setLogoutInProgress(false);
                // No login request is sent for a user who is already approved.
                if (userProvider.hasApprovedLoggedUser() && userProvider.twoFactorIsOff(multiServerProvider.getDefaultHost(), lastLoggedName)) {
                    log.toTrace("Do not send login packet, user is already logged in");

                } else {
                    loginProvider.login(lastLoggedName, password, null);
                }

                // The outcome is judged after the attempt: an unapproved user or two-factor on
                // leads to the login screen with the name filled in, and otherwise to the first
                // screen after login.
                if (!userProvider.hasApprovedLoggedUser() || !userProvider.twoFactorIsOff(multiServerProvider.getDefaultHost(), lastLoggedName)) {
                    Bundle args = new Bundle(1);
                    args.putString("extra_username", lastLoggedName);
                    postEventShowLoginScreen(args);

                } else {
                    eventBus.post(new ShowScreenEvent(this, ShowScreenEvent.Screen.FIRST_SCREEN_AFTER_LOGIN, true));
                }

            } catch (StatusException e) {
                // A StatusException shows its message as an error toast and then a login screen
                // with no prefilled name; other exceptions are not caught here.
                eventBus.post(new ShowToastEvent(StreamlineEntryPoint.this, e.getMessage(), ShowToastEvent.Type.ERROR));
                postEventShowLoginScreen();

            } finally {
                // The password array is wiped on each path past the early return.
                SecureChars.clear(password);
            }
        }
    }

    /**
     * Order matters: the logout flag and broadcast come first, then pending jobs are cancelled,
     * then the server is told while the session still exists, then local logout and the REST
     * provider's cleanup.
     */
    private final class LogoutTask implements Runnable {
        @Override
        public void run() {
            log.toTrace("Streamline service: start logout task");

            LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

            //
            // Marks the logout state, see isLogoutInProgress()
            //
            userProvider.setLogoutInProgress(true);

            // This event comes back to onApplicationStateEvent, which has no case for it.
            eventBus.post(new ApplicationStateEvent(StreamlineEntryPoint.this, ApplicationStateEvent.State.LOGOUT_PROCESS_STARTED));

            //
            // Cancel all pending background jobs
            //
            JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
            // Cancelling first stops queued jobs from running against a session that is being torn
            // down.
            jobsProvider.getJobManager().cancelAll();

            logoutFromServer();
            loginProvider.logout(true);

            NetProvider netProvider = DependencyInjector.getInstance(NetProvider.class);
            netProvider.getRestApiProvider().onLogout();

            log.toTrace("Streamline service: end logout task");
        }
    }

    /**
     * Like LogoutTask but without the broadcast; it ends by stopping work and exiting the process
     * unless exit is forbidden.
     */
    private final class ExitTask implements Runnable {
        @Override
        public void run() {
            log.toTrace("Streamline service: start exit task");

            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

            // Marks logout in progress; the flag is cleared below only when no user is logged in.
            userProvider.setLogoutInProgress(true);

            JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
            jobsProvider.getJobManager().cancelAll();

            logoutFromServer();

            NetProvider netProvider = DependencyInjector.getInstance(NetProvider.class);
            netProvider.getRestApiProvider().onLogout();

            // A user still logged in after the server step is logged out quietly; otherwise the
            // flag set above is reset.
            if (userProvider.hasLoggedUser()) {
                loginProvider.logoutQuietly();

            } else {
                userProvider.setLogoutInProgress(false);
            }

            stopWorkAndExitProcess();
        }

        /**
         * Runs on the global executor thread, which stopWork's shutdown leaves running, so the
         * steps after it still execute.
         */
        private void stopWorkAndExitProcess() {
            // The flag is read only now, so it reflects any main-activity event handled after the
            // exit was requested.
            if (forbidExit) {
                log.toTrace("Streamline service: do not exit process, forbidden");
                return;
            }

            application.stopService(new Intent(application, StreamlineForegroundService.class));
            // Clears the instance, unregisters from the bus and shuts down all three executors
            // before the process ends.
            stopWork();
            try {
                // If removing the singletons throws, the error is logged and System.exit is
                // skipped, although work has already stopped.
                removeDependencies();
                System.exit(0);

            } catch (Exception e) {
                log.toError(e);
            }
        }

        /**
         * Drops the context, navigation and activity singletons before the process ends.
         */
        private void removeDependencies() {
            removeDependency(Context.class);
            removeDependency(NavigationManager.class);
            removeDependency(MainActivity.class);
        }

        /**
         * Removes the class from the current singleton map only when it is present.
         */
        private void removeDependency(Class dependencyClass) {
            if (DependencyInjector.currentSingletons().containsKey(dependencyClass)) {
                DependencyInjector.currentSingletons().remove(dependencyClass);
            }
        }
    }

    /**
     * Runs on each ACTIVITY_RESUME; log trimming is queued every time, and the sync check needs an
     * approved user.
     */
    private final class ApplicationResumeTask implements Runnable {
        @Override
        public void run() {
            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

            // Reduce logs size in background
            backgroundTaskExecutor.submit(new ReduceLogsSize());

            // The steps below are skipped unless the logged-in user is approved.
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }

            //
            // This action must be executed only if user has logged in
            //
            String key = "last_co_instances_sync_start_time";
            // A missing or zero start time means no sync start has been recorded, and no sync is
            // started here.
            long lastSyncStartTime = configProvider.getLongBy(key, 0);
            if (lastSyncStartTime <= 0) {
                return;
            }

            DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
            long currentTime = deviceManager.getCurrentRealDate().getTime();
            long delta = currentTime - lastSyncStartTime;
            long intervalInMinutes = ConfigHelper.getCustomInstancesSyncIntervalInMinutes();

            // toMinutes truncates. With a 60-minute interval, 60 minutes 59 seconds gives 60,
            // which is not greater than 60, so no sync starts; 61 minutes would start one. A clock
            // set earlier gives a negative delta and no sync.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(delta);
            boolean needStartSync = minutes > intervalInMinutes;
            log.toTrace(String.format("From last custom instances sync start passed %d minutes", minutes));

            if (needStartSync) {
                JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
                ModelSyncJobScheduler jobScheduler = jobsProvider.getModelSyncJobScheduler();
                jobScheduler.execute();
            }
        }
    }

    /**
     * Prepares the singletons that push and background work need without any UI. It runs on the
     * global executor, so it is ordered with UI init and the other global tasks.
     */
    private final class CheckInitForBGTask implements Runnable {
        private CountDownLatch latch;

        private CheckInitForBGTask(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                log.toTrace("Streamline service: start prepare state for BG tasks");

                // The first failing step skips the later ones, yet the latch is still released, so
                // a waiting action may run on partial state.
                Converter.initConverter();
                initPreferences(application);
                // Crash reporting is set up synchronously here, unlike in UI init, which sends it
                // to the background pool; it uses the preferences provider that the previous line
                // ensures.
                new InitCrashReportingTask(DependencyInjector.getInstance(PreferencesProviderImpl.class)).run();
                initNotifications(application);
                initNetwork();
                initCoreProviders();

                log.toTrace("Streamline service: end prepare state for BG tasks");

            } catch (Exception e) {
                log.toError(e);

            } finally {
                // Released in finally so waiting push and background actions are never left
                // blocked by an exception.
                latch.countDown();
            }
        }

        /**
         * Keeps an existing preferences provider, such as one made by UI init, and creates one
         * only when none is registered.
         */
        private void initPreferences(StreamlineApplication application) {
            if (!DependencyInjector.containsSingleton(PreferencesProviderImpl.class)) {
                log.toTrace("Put preferences provider singleton");
                DependencyInjector.putSingleton(PreferencesProviderImpl.class,
                        new PreferencesProviderImpl(application.getApplicationContext()));
            }
        }

        /**
         * Registers a notification manager with the no-activity configuration only when none is
         * present.
         */
        private void initNotifications(StreamlineApplication application) {
            if (!DependencyInjector.containsSingleton(NotificationManager.class)) {
                log.toTrace("Put notification manager singleton");

                NoActivityNotificationsConfiguration configuration = new NoActivityNotificationsConfiguration(
                        application.getApplicationContext());
                NotificationManager notificationManager = NotificationManagerFactory.makeNewInstance(configuration);
                DependencyInjector.putSingleton(NotificationManager.class, notificationManager);
            }
        }

        /**
         * The server provider is initialized on each run; the network manager's configuration is
         * updated only while no HttpClients singleton is registered.
         */
        private void initNetwork() {
            MultiServerProviderImpl multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
            multiServerProvider.init();

            if (!DependencyInjector.containsSingleton(HttpClients.class)) {
                log.toTrace("Put http clients singleton");
                NetworkManagerImpl networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
                networkManager.updateConfiguration();
            }
        }

        /**
         * With no logged-in user but a stored one, the stored user's application state is restored
         * so background work has a user to act for.
         */
        private void initCoreProviders() {
            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

            if (!userProvider.hasLoggedUser() && loginProvider.hasStoredUser()) {
                log.toTrace("Force restore app state for user");
                loginProvider.restoreApplicationStateForUser();
            }
        }
    }

    /**
     * Full initialization for the UI path, queued at most once per instance; its final steps
     * subscribe to events and config changes, so nothing reaches onEvent before it runs.
     */
    private final class InitForUITask implements Runnable {
        private boolean restore;

        private InitForUITask(boolean restore) {
            this.restore = restore;
        }

        @Override
        public void run() {
            log.toTrace("Streamline service: start init for UI task");

            // The converter is initialized before anything else in this task.
            makeInstanceJSONConverter();
            // In release builds, System.out and System.err are silenced for the rest of the
            // process.
            if (!BuildConfig.DEBUG) {
                doNotPrintToAndroidLog();
            }
            // Puts the application context and preferences in place before the providers looked up
            // below.
            injectBaseDependencies();

            PreferencesProvider preferencesProvider = DependencyInjector.getInstance(PreferencesProviderImpl.class);
            // Sent to the background pool so setting up crash reporting does not hold the global
            // queue.
            backgroundTaskExecutor.submit(new InitCrashReportingTask(preferencesProvider));

            Context context = application.getApplicationContext();
            // When no MainActivity singleton exists, a no-activity notification manager is
            // registered, replacing any registered before.
            if (!DependencyInjector.currentSingletons().containsKey(MainActivity.class)) {
                NoActivityNotificationsConfiguration configuration = new NoActivityNotificationsConfiguration(context);
                NotificationManager notificationManager = NotificationManagerFactory.makeNewInstance(configuration);
                DependencyInjector.putSingleton(NotificationManager.class, notificationManager);
            }

            // Static field on Gallery, set on each UI init run.
            Gallery.consumer = new GalleryConsumer(context);

            ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            MultiServerProviderImpl multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);

            RepositoryProvider repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
            repositoryProvider.getPositionsRepository().initialize();

            checkForFirstStart();

            multiServerProvider.init();

            toastProvider.rebuildConfiguration();
            printBaseInfoToLog();

            // Loads SQLCipher's native libraries before the restore or normal-start branch.
            SQLiteDatabase.loadLibs(context);

            if (restore) {
                onRestoreAfterKill();

            } else {
                onStartedNormally();
            }

            // Subscribing is posted to the main thread, so it happens after this point and may
            // trail the rest of this run.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listenEvents();
                }
            });

            // Loads osmdroid's global configuration from the default shared preferences.
            Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));

            ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
            // Last step: from here on, changes to the entry named by getKey trigger
            // onConfigChanged.
            configProvider.addUserConfigChangedListener(StreamlineEntryPoint.this);
        }

        /**
         * The context singleton is replaced on each call; the preferences provider is kept if
         * background init already made one.
         */
        private void injectBaseDependencies() {
            DependencyInjector.putSingleton(Context.class, application.getApplicationContext());

            if (!DependencyInjector.containsSingleton(PreferencesProviderImpl.class)) {
                log.toTrace("Creating new PreferencesProviderImpl singleton in injectBaseDependencies");
                PreferencesProvider preferencesProvider = new PreferencesProviderImpl(application.getApplicationContext());
                DependencyInjector.putSingleton(PreferencesProviderImpl.class, preferencesProvider);

            } else {
                log.toTrace("#105829::PreferencesProviderImpl singleton already exists in injectBaseDependencies - NOT creating new");
            }

            provideJSSystemCreator();
        }

        /**
         * Builds the JS system creator from four providers and registers it as a singleton for
         * later lookups.
         */
        private void provideJSSystemCreator() {
            COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            CustomInstanceProvider customInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
            DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);

            JSSystem.Creator jsSystemCreator = new JSSystem.Creator(coProvider, customInstanceProvider, networkManager, deviceManager);
            DependencyInjector.putSingleton(JSSystem.Creator.class, jsSystemCreator);
        }

        private void printBaseInfoToLog() {
            DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
            // Locale.US keeps the %d version code in ASCII digits whatever the device locale.
            log.toDebug(String.format(Locale.US, "Version code: %d", deviceManager.getApplicationVersionCode()));
            log.toDebug(String.format("Version name: %s", deviceManager.getApplicationVersion()));
        }

        /**
         * Restores application state only when a stored user exists.
         */
        private void onRestoreAfterKill() {
            LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

            if (loginProvider.hasStoredUser()) {
                loginProvider.restoreApplicationStateForUser();
            }
        }

        /**
         * Only the version check is scheduled on a normal start.
         */
        private void onStartedNormally() {
            startCheckNewVersionActionIfNeeded();
        }

        private void makeInstanceJSONConverter() {
            Converter.initConverter();
        }

        /**
         * Delegates the first-ever-start check to its use case.
         */
        private void checkForFirstStart() {
            UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
            useCaseProvider.getFirstEverStartUseCase().checkForFirstStart();
        }

        /**
         * Registers this object for the three event types that onEvent dispatches; it runs on the
         * main thread through the handler.
         */
        private void listenEvents() {
            LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
            eventBus.listenEvent(StreamlineEntryPoint.this, ApplicationStateEvent.class);
            eventBus.listenEvent(StreamlineEntryPoint.this, MainActivityEvent.class);
            eventBus.listenEvent(StreamlineEntryPoint.this, MediaActivityEvent.class);
        }

        /**
         * Replaces the process-wide standard streams, so anything printed to System.out or
         * System.err afterwards is discarded.
         */
        private void doNotPrintToAndroidLog() {
            PrintStream emptyPrintStream = new PrintStream(new EmptyPrintStream());
            System.setOut(emptyPrintStream);
            System.setErr(emptyPrintStream);
        }
    }

    /**
     * Initializes ACRA on the application, removes its existing report senders and installs a
     * logging sender and a sending one built from the given preferences provider.
     */
    private final class InitCrashReportingTask implements Runnable {
        PreferencesProvider preferencesProvider;

        private InitCrashReportingTask(PreferencesProvider preferencesProvider) {
            this.preferencesProvider = preferencesProvider;
        }

        @Override
        public void run() {
            log.toTrace("Streamline service: init crash reporting");

            ACRA.init(application);
            ErrorReporter errorReporter = ACRA.getErrorReporter();
            // Clearing first leaves exactly the two senders added below.
            errorReporter.removeAllReportSenders();
            errorReporter.addReportSender(new CrashReportLogger());
            errorReporter.addReportSender(new CrashReportSender(preferencesProvider));
        }
    }

    /**
     * Static, so it reaches the shared instance instead of an enclosing one; it logs out a
     * logged-in user and then stops work.
     */
    private static final class BeforeInstallNewAPKTask implements Runnable {

        @Override
        public void run() {
            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

            if (userProvider.hasLoggedUser()) {
                loginProvider.logout(true);
            }

            // Rechecked because the instance may have been cleared after this task was queued.
            if (instance != null) {
                instance.stopWork();
            }
        }
    }

    /**
     * Discards each byte written; wrapped in a PrintStream to silence the standard streams in
     * release builds.
     */
    private static final class EmptyPrintStream extends OutputStream {
        @Override
        public void write(int oneByte) throws IOException {
            // no-op
        }
    }
}
