/*
 * Coordinates sign-in, session restore and sign-out for the current user. The public login entry
 * points all lead to one private login routine. It runs pre-login setup, picks SSO, quick or full
 * server login, connects the user's database and loads provider state, then runs online or offline
 * post-login steps. Its finally block either starts the session's background work, listeners,
 * receivers and push notifications, or rolls back with a full logout; it learns of failure from
 * the calling thread's interrupt flag. Event bus callbacks handle forced logouts, background login
 * errors, connectivity changes and downloaded settings, and logout tears down receivers, provider
 * state and the database connection in a fixed order.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.injector.ManagerProvider;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LogLevel;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessorImpl;
import com.lanberix.streamline.co.delegates.RelatedInstancesSynchronizerImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.core.controller.BackupManager;
import com.lanberix.streamline.core.controller.ChatProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.ConnectionAnalyzer;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials;
import com.lanberix.streamline.core.controller.LogRequestProvider;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.MapCacheProvider;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.OfflineProvider;
import com.lanberix.streamline.core.controller.PreferencesProvider;
import com.lanberix.streamline.core.controller.ReportProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.delegate.OnNeedApproveSession;
import com.lanberix.streamline.core.controller.delegate.ReduceLogsSize;
import com.lanberix.streamline.core.controller.delegate.ServerTimeSynchronizerImpl;
import com.lanberix.streamline.core.controller.delegate.SyncCompilationsForOffline;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.manager.BackupManagerImpl;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProvider;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProviderImpl;
import com.lanberix.streamline.core.controller.task.PrintBaseClientInfoTask;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.ResetPasswordParameters;
import com.lanberix.streamline.core.json.parameters.PushNotificationsSetupParameters;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.usecase.COFullSyncJobScheduler;
import com.lanberix.streamline.domain.usecase.JournalSyncJobScheduler;
import com.lanberix.streamline.domain.usecase.LoginJobCleaner;
import com.lanberix.streamline.domain.usecase.LoginJobScheduler;
import com.lanberix.streamline.domain.usecase.ModelSyncJobScheduler;
import com.lanberix.streamline.domain.usecase.ResourceSyncJobScheduler;
import com.lanberix.streamline.events.ApplicationStateEvent;
import com.lanberix.streamline.events.BackgroundLoginWithErrorEvent;
import com.lanberix.streamline.events.DeviceEvent;
import com.lanberix.streamline.events.NeedLogoutAndChangePasswordEvent;
import com.lanberix.streamline.events.NeedLogoutAndResetQuickLoginEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;
import com.lanberix.streamline.events.SettingsListDownloadedEvent;
import com.lanberix.streamline.job.RestartDownloadsJob;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.net.ConnectionAnalyzerImpl;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.entity.Connection;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.UploadRequestTransmission;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.receivers.base.ConnectionChangeReceiver;
import com.lanberix.streamline.receivers.base.ExternalStorageChangeReceiver;
import com.lanberix.streamline.receivers.base.SimCardsChangeReceiver;
import com.lanberix.streamline.ui.dialog.ManageableDialog;
import com.lanberix.streamline.ui.fragments.ConfirmCodeFragment;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.utils.Connectivity;
import com.lanberix.streamline.utils.IntegrityBlocker;
import com.lanberix.streamline.utils.SecureChars;
import com.lanberix.streamline.webview.WebViewProvider;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Global
public class LoginProviderImpl extends BaseProviderImpl implements LoginProvider, LanberixEventSubscriber {

    /**
     * The logger is keyed to the interface class rather than this implementation.
     */
    static Logger log = LoggerFactory.getLogger(LoginProvider.class);
    /**
     * Config key that saveUserId writes alongside KEY_USER_ID. Logout rewrites only KEY_USER_ID,
     * so after logout hasUserForBackup can still report the last user; sendLoginCode does not
     * write this key.
     */
    private final static String KEY_USER_FOR_BACKUP = "user_for_backup";
    public static final String KEY_CO_FULL_SYNC_INTERVAL_LOCAL = "settingCOUpdateInterval";
    /**
     * Read by removeOldTemplates as a number of days.
     */
    public static final String KEY_DATA_STORAGE_PERIOD = "settingDataStoragePeriod";
    /**
     * Its stored value is compared against the entries of R.array.log_level in initLogger.
     */
    public static final String SETTING_LOG_LEVEL = "settingLogLevel";

    /**
     * Used to register and unregister the broadcast receivers and to check whether the connection
     * allows file transfer.
     */
    @Dependency
    protected Context context;

    @Dependency(type = OfflineProviderImpl.class)
    protected OfflineProvider offlineProvider;

    @Dependency(type = LogRequestProviderImpl.class)
    public LogRequestProvider logRequestProvider;

    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;

    @Dependency
    protected NavigationManager navigationManager;

    @Dependency(type = CustomPrivilegeProviderImpl.class)
    protected CustomObjectPrivilegeProvider privilegeProvider;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    @Dependency(type = MapCacheProviderImpl.class)
    protected MapCacheProvider mapCacheProvider;

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    @Dependency(type = ModeProviderImpl.class)
    protected ModeProvider modeProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    @Dependency
    protected TicketProvider ticketProvider;

    @Dependency(type = ResponseStatusProviderImpl.class)
    protected ResponseStatusProvider statusProvider;

    @Dependency
    protected UpdateAppManager updateManager;

    @Dependency(type = EventProviderImpl.class)
    protected EventProvider eventProvider;

    @Dependency(type = PreferencesProviderImpl.class)
    protected PreferencesProvider preferencesProvider;

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;

    @Dependency(type = SiteProviderImpl.class)
    protected SiteProvider siteProvider;

    @Dependency(type = ChatProviderImpl.class)
    protected ChatProvider chatProvider;

    @Dependency(type = ReportProviderImpl.class)
    protected ReportProvider reportProvider;

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    @Dependency(type = ConnectionAnalyzerImpl.class)
    protected ConnectionAnalyzer connectionAnalyzer;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    @Dependency(type = COProviderImpl.class)
    protected COProvider coProvider;

    @Dependency(type = ManagerProvider.class)
    protected ManagerProvider managerProvider;

    @Dependency(type = CustomInstanceProviderImpl.class)
    protected CustomInstanceProvider instanceProvider;

    @Dependency(type = SyncResourcesProviderImpl.class)
    protected SyncResourcesProvider syncResourcesProvider;

    @Dependency(type = DialogProviderImpl.class)
    protected DialogProvider dialogProvider;

    @Dependency(type = CustomFieldProviderImpl.class)
    protected CustomFieldProvider fieldProvider;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider multiServerProvider;

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    /**
     * A stored value of -1 means no user to restore; logout writes -1, and saveUserId and
     * sendLoginCode write the real id.
     */
    private final static String KEY_USER_ID = "current_user_id";
    /**
     * Action value sent in the push setup request when push notifications are turned off at
     * logout.
     */
    private final static String KEY_STOP_ACTION = "stop";

    /**
     * The receiver fields stay null until startListenEvents creates them, which is why
     * unregisterReceiver checks for null.
     */
    private ConnectionChangeReceiver connectionChangeReceiver;
    private ExternalStorageChangeReceiver externalStorageChangeReceiver;
    private SimCardsChangeReceiver simCardsChangeReceiver;
    /**
     * Stays true while the private login routine runs. The BackgroundLoginWithErrorEvent handler
     * reads it to decide whether an unapproved user on a login screen should be left alone.
     */
    private boolean loginProcessInProgress = false;
    /**
     * Single-thread pool, so GoodConnectionTask runs one at a time; before submitting, callers
     * check isRunningGoodConnectionTasks so that a second task is not queued while one is active.
     */
    protected ExecutorService goodConnectionTasksExecutor = Executors.newFixedThreadPool(1);
    /**
     * Three-thread pool for work kept off the login path: log size reduction, template and storage
     * cleanup, client info logging, and rerunning background actions after settings download.
     */
    protected ExecutorService tasksExecutor = Executors.newFixedThreadPool(3);

    public LoginProviderImpl() {
        super(LoginProvider.class);
    }

    /**
     * Passes an empty challenge, response and SSO token, so the private login never takes the SSO
     * branch and may take the quick-login branch.
     */
    @Override
    public void login(String username, char[] password, ManageableDialog dialog) throws StatusException {
        login(username, password, "", "", "", dialog);
    }

    /**
     * A non-empty challenge rules out quick login, because that branch requires the challenge to
     * equal "".
     */
    @Override
    public void login(String username, char[] password, String challenge, String response, ManageableDialog dialog) throws StatusException {
        login(username, password, challenge, response, "", dialog);
    }

    /**
     * Username and password are null here, so the token must be non-empty for the SSO branch to be
     * chosen.
     */
    @Override
    public void loginByToken(String SSOToken, ManageableDialog dialog) throws StatusException {
        String username = null;
        char[] password = null;
        String otpToken = null;
        String otpCode = null;
        login(username, password, otpToken, otpCode, SSOToken, dialog);
    }

    private void login(String username, char[] password, String challenge, String response, String SSOToken, ManageableDialog dialog) throws StatusException {
        // The integrity check runs before the flag is set or any subscription is made, so a
        // refused device throws without leaving login state behind.
        blockLoginIfTampered();

        loginProcessInProgress = true;
        // These three subscriptions are not dropped when login ends; they last until logout calls
        // eventBus.unregister(this).
        eventBus.listenEvent(this, NeedLogoutAndResetQuickLoginEvent.class);
        eventBus.listenEvent(this, NeedLogoutAndChangePasswordEvent.class);
        eventBus.listenEvent(this, BackgroundLoginWithErrorEvent.class);
        try {
            log.toDebug(String.format("Start login with user: '%s'", username));
            // The dialog is optional. Progress steps through 15, 35, 65 and 85 as the stages
            // complete.
            if (dialog != null) {
                dialog.updateProgress(15);
            }
            // Must come before any userProvider call, because it connects the database and
            // initialises the user table that the lookups below read.
            preLoginInitialization();

            String server = multiServerProvider.getDefaultHost();
            // An SSO token takes priority. Otherwise quick login needs four things: a stored
            // approved session, failed attempts below the limit, no challenge, and two-factor off.
            // For example, a returning user with an approved session and two-factor off goes to
            // loginQuickly, while the same user after reaching the failure limit goes to
            // loginToServer.
            if (SSOToken != null && !SSOToken.isEmpty()) {
                userProvider.loginSsoToServer(server, username, SSOToken);
            } else if (userProvider.isStoredUserSessionWithApprovedStatus(server, username) && !userProvider.isReachedMaxFailedAttempts(username) && challenge.equals("") && userProvider.twoFactorIsOff(server, username)) {
                loginQuickly(username, password);
            } else {
                userProvider.loginToServer(server, username, password, challenge, response);
            }
            // Runs for every login path. It connects the current user's tables, so it can only run
            // once a user is set.
            initUserResources(dialog);
            // An unapproved session returns here, before Firebase and post-login. The finally
            // block skips its whole block on the same check, so neither session start nor rollback
            // happens; sendLoginCode runs postLoginInitialization later.
            if (userProvider.isSessionWithNeedApproveStatus(server)) {
                return;
            }

            int userId = userProvider.getCurrentUser(multiServerProvider.getDefaultHost()).getId();
            // Subscribes to a topic named by the decimal user id, so user 42 gets topic "42". The
            // call is asynchronous, and a failure is only logged and does not fail the login.
            FirebaseMessaging.getInstance().subscribeToTopic(Integer.toString(userId))
                    .addOnSuccessListener(aVoid -> log.toDebug("FirebaseMessaging subscribeToTopic - Success"))
                    .addOnFailureListener(e -> {
                        log.toError("FirebaseMessaging subscribeToTopic - Failure");
                        log.toError(e);
                    });

            // Chooses the online or offline post-login path, or throws when the device is offline
            // on a first login.
            postLoginInitialization(dialog);
            log.toDebug("Complete login base steps");
        } catch (StatusException e) {
            // Resets the session only for a first-time user, then sets the interrupt flag that the
            // finally block reads as failure.
            onLoginWithError();
            Thread.currentThread().interrupt();
            String server = multiServerProvider.getDefaultHost();

            // When the failure is a missing connection and no approved session is stored for this
            // username, the status is kept but the message is replaced by the localized
            // offline-login error.
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE &&
                    !userProvider.isStoredUserSessionWithApprovedStatus(server, username)) {
                throw new StatusException(l10n.getStringFor(R.string.error_login_offline), e.getStatus());
            } else {
                throw e;
            }
        } catch (Exception e) {
            // Non-status exceptions are logged and mark failure through the interrupt flag. Only
            // IllegalStateException reaches the caller, as a StatusException; any other exception
            // ends the method normally after the rollback in finally. The interrupt flag is not
            // cleared here, so the caller's thread stays interrupted.
            e.printStackTrace();
            onLoginWithError();
            log.toError(e);
            Thread.currentThread().interrupt();
            if (e instanceof IllegalStateException) {
                throw new StatusException(l10n.getStringFor(R.string.error_cannot_continue_login));
            }
        } finally {
            // Failed logins interrupt the thread, so only a completed login starts the user's session
            loginProcessInProgress = false;
            String defaultHost = multiServerProvider.getDefaultHost();
            // The whole block is skipped while the session awaits approval or a logout is in
            // progress, so neither session start nor rollback happens in those cases.
            if (!userProvider.isSessionWithNeedApproveStatus(defaultHost) && !userProvider.isLogoutInProgress()) {
                boolean hasLoggedUser = userProvider.hasLoggedUser();
                boolean interrupted = Thread.currentThread().isInterrupted();
                // A logged user on a thread that is not interrupted counts as success. The steps
                // that follow run in order: cleanup, config-based setup, background actions,
                // listeners and receivers, id storage, kept requests and media, then push.
                if (hasLoggedUser && !interrupted) {
                    clearOldUserData();
                    initApplicationResourceForReceivedConfig();
                    startBackgroundActions();
                    startResourcesNeededContext();
                    saveUserId();
                    startConfigurationThreads();
                    startPushNotifications();
                } else {
                    // Rollback runs both for failures rethrown above and for swallowed ones, and
                    // performs a full logout.
                    rollbackInitResources();
                }
            }
        }
    }

    /**
     * Falls back to the injector's Context when the field is not yet injected. A refused device
     * gets a localized message with no status code.
     */
    private void blockLoginIfTampered() throws StatusException {
        Context appContext = context != null ? context : DependencyInjector.getInstance(Context.class);
        if (IntegrityBlocker.blockIfTampered(appContext)) {
            log.toError("Login is refused, the device does not meet the security requirements");
            throw new StatusException(l10n.getStringFor(R.string.integrity_block_message));
        }
    }


    /**
     * For example, user id 42 is written under both keys. A later logout sets only KEY_USER_ID to
     * -1, so the backup key keeps 42.
     */
    private void saveUserId() {
        if (userProvider.hasLoggedUser()) {
            int userId = userProvider.getCurrentUser(multiServerProvider.getDefaultHost()).getId();
            configProvider.putInt(KEY_USER_ID, userId, false);
            configProvider.putInt(KEY_USER_FOR_BACKUP, userId, false);
        }
    }

    @Override
    public void changePassword(String username, String oldPassword, String newPassword, String oldSession) throws StatusException {
        try {
            // The network configuration is refreshed before the request is built.
            networkManager.updateConfiguration();

            // Clears the logout-in-progress flag, which the forced-logout handlers set to true,
            // before the password change request is made.
            userProvider.setLogoutInProgress(false);
            userProvider.changePassword(multiServerProvider.getDefaultHost(), username, oldPassword, newPassword, oldSession);
        } catch (StatusException e) {
            // Server status errors pass through unchanged. IllegalStateException gets a localized
            // message, and any other exception is wrapped with its own message and no status.
            throw e;
        } catch (Exception e) {
            log.toError(e);
            if (e instanceof IllegalStateException) {
                throw new StatusException(l10n.getStringFor(R.string.error_cannot_continue_change_password));
            } else {
                throw new StatusException(e.getMessage());
            }
        }
    }

    /**
     * Only a first-time user's session is reset after a failed login, so a returning user's stored
     * session is left as it is.
     */
    private void onLoginWithError() {
        String server = multiServerProvider.getDefaultHost();
        if (userProvider.hasLoggedUser() &&
                userProvider.isLoggedFirstTime(server, userProvider.getCurrentUser(server).getLogin())) {
            userProvider.resetSession(userProvider.getCurrentUser(server));
        }
    }

    /**
     * Repeats the integrity check because this path is also reached on its own branch of the login
     * decision.
     */
    private void loginQuickly(String username, char[] password) throws StatusException {
        blockLoginIfTampered();
        if (networkManager.isConnectedToInternet()) {
            try {
                userProvider.loginQuickly(username, password);
            } catch (StatusException e) {
                log.toError(e);

                // An incorrect-login status falls back to a full server login. Other statuses from
                // quick login are logged only, and login continues with whatever state
                // userProvider has.
                if (e.getStatus() == ResponseStatusProvider.CODE_INCORRECT_LOGIN) {
                    userProvider.loginToServer(multiServerProvider.getDefaultHost(), username, password);
                }
            }
        } else {
            // Without internet the login is checked offline.
            userProvider.loginOffline(username, password);
        }
    }


    /**
     * Quick login here means a logged user who is not logging in for the first time. Online always
     * takes the online path; offline works only for quick login, so a first login with no network
     * throws error_internet_not_available.
     */
    private void postLoginInitialization(final ManageableDialog dialog) throws StatusException, InterruptedException {

        final String server = multiServerProvider.getDefaultHost();
        boolean isQuickLogin = userProvider.hasLoggedUser() &&
                !userProvider.isLoggedFirstTime(server, userProvider.getCurrentUser(server).getLogin());
        if (networkManager.isInternetAvailable()) {
            postLoginOnline(dialog);
        } else if (isQuickLogin) {
            postLoginOffline();
        } else {
            throw new StatusException(l10n.getStringFor(R.string.error_internet_not_available));
        }
    }

    private void initUserResources(ManageableDialog dialog) throws StatusException {
        // -1 means no version has been stored yet.
        int lastVersion = configProvider.getIntBy("config_current_version_code", -1, false);

        // For example, if the stored code is 120 and the app is now 121, the update and hash state
        // are reset. If that login was offline it throws before the new code is stored, so every
        // offline login keeps being refused until an online login stores 121.
        if (lastVersion == -1 || lastVersion != deviceManager.getApplicationVersionCode()) {
            updateManager.clearState();
            resourceProvider.resetHashState();

            if (userProvider.isUserLoggedInOffline()) {
                throw new StatusException("Not allow login to streamline in offline mode now");
            }
        }
        configProvider.putInt("config_current_version_code", deviceManager.getApplicationVersionCode(), false);

        if (dialog != null) {
            dialog.updateProgress(35);
        }

        log.toTrace("Connect to user's DB");
        // The tables are chosen by the current user, so this must follow a successful login of any
        // kind.
        dbManager.connectToTablesFor(userProvider.getCurrentUser(multiServerProvider.getDefaultHost()));

        // Provider state is loaded from the user's tables just connected, then translations run if
        // needed.
        loadResourceForUser();
        coProvider.translateResourcesIfNeeded();
    }

    private void postLoginOnline(final ManageableDialog dialog) throws StatusException, InterruptedException {
        String server = multiServerProvider.getDefaultHost();
        boolean loggedFirstTime = userProvider.hasLoggedUser() &&
                userProvider.isLoggedFirstTime(server, userProvider.getCurrentUser(server).getLogin());
        if (loggedFirstTime) {
            log.toDebug("Post login actions for logged first time");
            // Unlike sendUserIsOnShift, a StatusException here is not caught and fails the login.
            modeProvider.sendOnShiftRightNow(true);

            if (dialog != null) {
                dialog.updateProgress(65);
                dialog.showMessage();
                dialog.updateMessage(l10n.getStringFor(R.string.first_login_message));
            }

            // Server state is synced with isFirstLogin true, queued requests are transmitted,
            // offline templates are synced, and the database backup is restored, in that order.
            updateProvidersState(true);
            networkManager.forceTransmitRequests(server);
            syncOfflineTemplates();
            restoreDBFromBackup();

            // Custom object meta and records are synced only when either is missing for the host.
            // Privileges are synced on every first login where the feature is allowed.
            if (userProvider.isFeatureAllowed(Feature.CUSTOM_OBJECTS)) {
                if (!coProvider.fullMetaPresentedFor(server) || !coProvider.fullMetaRecordsPresentedFor(server)) {
                    coProvider.syncCOForFirstLogin(server);
                }
                privilegeProvider.syncCustomObjectPrivileges(server);
            }

            // A second forced transmission with a listener that locks the dialog against cancel
            // once upload deserialization starts.
            UploadRequestTransmission.DeserializeStartedListener listener = new MyDeserializeStartedListener(dialog);
            networkManager.forceTransmitRequests(server, listener);

            // A first login schedules the periodic resource sync directly instead of going through
            // the login job scheduler.
            schedulePeriodicCoreBackgroundSync();
        } else {
            log.toDebug("Post login actions for each subsequent authorization");
            if (dialog != null) {
                dialog.showMessage();
                dialog.updateMessage(l10n.getStringFor(R.string.quick_login_message));
            }
            // A returning user's on-shift send can fail without failing login; waiting downloads
            // for the default host are resumed before the login job is scheduled.
            sendUserIsOnShift();
            UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
            useCaseProvider.getDownloader().startAllWaiting(multiServerProvider.getDefaultHost());

            scheduleCoreBackgroundSync();
            printBaseClientInfoToLog();
        }
    }

    private void restoreDBFromBackup() {
        // The backup manager is taken from the injector on each call, not held as a field.
        BackupManager backupManager = DependencyInjector.getInstance(BackupManagerImpl.class);
        backupManager.restore();
    }

    private void sendUserIsOnShift() {
        try {
            // Errors are only logged, so a failed shift update never stops the offline or
            // returning-user login.
            modeProvider.sendOnShiftRightNow(true);
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    /**
     * The offline post-login path does no syncing and schedules no jobs.
     */
    private void postLoginOffline() {
        sendUserIsOnShift();
        printBaseClientInfoToLog();
    }

    private void printBaseClientInfoToLog() {
        // Runs on the shared pool so that client info logging does not delay login.
        tasksExecutor.submit(new PrintBaseClientInfoTask());
    }

    /**
     * Used by returning-user logins and by GoodConnectionTask after an offline user logs in to the
     * server again.
     */
    private void scheduleCoreBackgroundSync() {
        log.toDebug("Schedule core background sync");
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        LoginJobScheduler loginJobScheduler = jobsProvider.getLoginJobScheduler();
        loginJobScheduler.execute();
    }

    @Override
    public void startCoreBackgroundSync() {
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        LoginJobCleaner loginJobCleaner = jobsProvider.getLoginJobCleaner();
        // The pending login job is cancelled first, even when no approved user exists and the
        // method returns early.
        loginJobCleaner.cancel();

        if (!userProvider.hasApprovedLoggedUser()) {
            log.toError("Cannot start core background sync process, no one logged user");
            return;
        }
        log.toDebug("Start core background sync process");
        try {
            // Same sync steps as a first login but with isFirstLogin false. Any failure is logged,
            // and the remaining steps are skipped.
            updateProvidersState(false);
            syncOfflineTemplates();
            schedulePeriodicCoreBackgroundSync();
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    private void schedulePeriodicCoreBackgroundSync() {
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        ResourceSyncJobScheduler resourceSyncJobScheduler = jobsProvider.getResourceSyncJobScheduler();
        resourceSyncJobScheduler.execute();
    }

    @Override
    public String requestLoginCode() throws StatusException {

        try {
            return userProvider.requestLoginCodeFromServer();
        } catch (StatusException e) {
            log.toError(e);
            // A failed code request ends in a full logout before the error is rethrown.
            rollbackInitResources();
            throw e;
        }
    }

    @Override
    public void sendLoginCode(String code, final ManageableDialog dialog) throws StatusException {
        // 0 means success, -1 a non-status exception, and any other value the server status.
        int errorStatus = 0;

        try {
            userProvider.sendLoginCodeToServer(code);
            postLoginInitialization(dialog);
        } catch (StatusException e) {
            errorStatus = e.getStatus();
            throw e;
        } catch (Exception e) {
            log.toError(e);
            errorStatus = -1;
            if (e instanceof IllegalStateException) {
                throw new StatusException(l10n.getStringFor(R.string.error_cannot_continue_login));
            }
        } finally {
            boolean hasLoggedUser = userProvider.hasLoggedUser();
            // Rollback happens when there is no user, or on any error except a wrong or expired
            // code. For example, a wrong code rethrows with the session kept so the user can
            // retry, while status -1 rolls back.
            if (!hasLoggedUser || (errorStatus != 0 && errorStatus != ResponseStatusProvider.CODE_WRONG_CONFIRM_CODE && errorStatus != ResponseStatusProvider.CODE_EXPIRED_CONFIRM_CODE)) {
                rollbackInitResources();
            } else {
                // Only success starts the session. It stores KEY_USER_ID before clearOldUserData
                // and does not write KEY_USER_FOR_BACKUP, unlike the order used in login.
                if (errorStatus == 0) {
                    multiServerProvider.clearLoginError(multiServerProvider.getDefaultHost());

                    initApplicationResourceForReceivedConfig();
                    startBackgroundActions();
                    startResourcesNeededContext();

                    int newUserId = userProvider.getCurrentUser(multiServerProvider.getDefaultHost()).getId();
                    configProvider.putInt(KEY_USER_ID, newUserId, false);
                    clearOldUserData();
                    startConfigurationThreads();
                    startPushNotifications();
                }
            }
        }
    }

    private void syncOfflineTemplates() {
        // A new delegate is created for each sync.
        new SyncCompilationsForOffline().sync();
    }

    private void startConfigurationThreads() {
        // Kept requests and media transfers are not started for an offline-logged user;
        // GoodConnectionTask sends kept requests once internet returns.
        if (!userProvider.isUserLoggedInOffline()) {
            offlineProvider.sendKeptRequests();
            networkManager.startAllMedia();
        }
    }

    private void startPushNotifications() {
        userProvider.restartPushNotifications();
    }

    @Override
    public boolean hasStoredUser() {
        // Logout writes -1, so after any logout this returns false until the next successful
        // login.
        int storedUserId = configProvider.getIntBy(KEY_USER_ID, -1, false);
        if (storedUserId == -1) {
            log.toDebug("No one restored user");
            return false;
        } else
            return true;
    }

    @Override
    public boolean hasUserForBackup() {
        return getUserForBackupId() != -1;
    }

    @Override
    public int getUserForBackupId() {
        // -1 when no user has been saved for backup.
        return configProvider.getIntBy(KEY_USER_FOR_BACKUP, -1, false);
    }

    @Override
    public void restoreApplicationStateForUser() {
        log.toDebug("Restore application state for user");

        String server = multiServerProvider.getDefaultHost();

        // The user is restored from the stored id with no server login, after the same pre-login
        // setup that login uses.
        preLoginInitialization();

        try {
            int storedUserId = configProvider.getIntBy(KEY_USER_ID, -1, false);
            userProvider.restoreUserBy(storedUserId);
            log.toDebug(String.format("Restored user : %s", userProvider.getCurrentUser(server).getLogin()));
        } catch (StatusException e) {
            // A failed restore returns after pre-login setup, with no rollback and no database
            // connection.
            log.toError(e);
            return;
        }
        log.toTrace("Connect to user's DB");
        dbManager.connectToTablesFor(userProvider.getCurrentUser(server));

        loadResourceForUser();
        // USER_WAS_RESTORED is posted after provider state is loaded but before listeners and
        // receivers are registered; startBackgroundActions is not called on this path.
        eventBus.post(new ApplicationStateEvent(this, ApplicationStateEvent.State.USER_WAS_RESTORED));


        initApplicationResourceForReceivedConfig();
        startResourcesNeededContext();

        // Each mode flag is written back through its own setter, so whatever that setter does runs
        // again for the restored value.
        modeProvider.setOnShift(modeProvider.isOnShift());

        modeProvider.setSafetyEnabled(modeProvider.isSafetyEnabled());

        siteProvider.restoreState();
        syncResourcesProvider.restoreState();
    }

    protected void rollbackInitResources() {
        log.toDebug("Start rollback changes");
        // A full logout, so the stored password is also blanked and USER_WAS_LOGGED_OUT is posted.
        logout(true);

        MainMenuPresenter mainMenuPresenterImpl = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
        mainMenuPresenterImpl.rebuildMenu();
    }


    @Override
    public void logout(boolean fully) {
        // A full logout that notifies listeners and carries no arguments.
        logout(fully, null, true);
    }

    @Override
    public void logoutQuietly() {
        // Keeps the stored password and posts no logout event.
        logout(false, null, false);
    }

    @Override
    public void resetPassword(String login) throws StatusException {
        ResetPasswordParameters parameters = new ResetPasswordParameters(login, deviceManager.getDeviceIdentifier());
        RequestTransmissionHolder holder = networkManager.getRequestBuilder(multiServerProvider.getDefaultHost())
                .setCommand(NetCommands.USER_LOGIN_FORGOT_PASSWORD)
                .setRequestParameters(parameters)
                .build();
        // The configuration is refreshed before execute, so the request goes out with current
        // network settings.
        networkManager.updateConfiguration();
        networkManager.execute(holder);
        // An interrupted thread after the request is reported as a failure.
        if (Thread.currentThread().isInterrupted()) {
            throw new StatusException("Reset password process was interrupted");
        }
    }

    @Override
    public LastLoggedUserCredentials getLastLoggedUserCredentials() {
        String lastUser = configProvider.getStringBy("last_logged_user", false);
        char[] password = configProvider.getCharsBy("last_logged_user_password", false);
        // Credentials are returned only when a username and password are stored and two-factor is
        // off for that user. A full logout blanks the stored password, so this returns null
        // afterwards.
        if (!TextUtils.isEmpty(lastUser) && !SecureChars.isEmpty(password) && userProvider.twoFactorIsOff(multiServerProvider.getDefaultHost(), lastUser)) {
            return new LastLoggedUserCredentials(lastUser, password);
        }
        // On the null path the password chars are cleared; on the returned path the array belongs
        // to the caller.
        SecureChars.clear(password);
        return null;
    }

    protected void logout(boolean fully, Bundle logoutArgs) {
        logout(fully, logoutArgs, true);
    }

    /**
     * Order matters. Provider state is saved while the user still counts as logged in, before
     * clearProviderState and userProvider.logout, and the database is disconnected only after
     * that.
     */
    protected void logout(boolean fully, Bundle logoutArgs, boolean notify) {
        log.toDebug("Make logout");
        managerProvider.getLocationUpdatesManager().stopListenLocationUpdates();
        unregisterReceivers();
        NotificationManager notificationManager = DependencyInjector.getInstance(NotificationManager.class);
        notificationManager.removeAll();
        saveStateProviders();
        closeWebViewSessions();

        clearProviderState();
        configProvider.putInt(KEY_USER_ID, -1, false);
        if (fully) {
            // Only a full logout blanks the stored password, which disables
            // getLastLoggedUserCredentials.
            configProvider.putString("last_logged_user_password", "", false);
        }
        userProvider.logout();
        logRequestProvider.cancelBackgroundActions();
        dbManager.disconnectFromDB();
        // The flag set by the forced-logout handlers is cleared here, at the end of every logout.
        userProvider.setLogoutInProgress(false);
        if (notify) {
            ApplicationStateEvent event = new ApplicationStateEvent(this, ApplicationStateEvent.State.USER_WAS_LOGGED_OUT);
            // The event carries the caller's arguments, for example the username and force-login
            // flag from a background login error.
            event.args = logoutArgs;
            eventBus.post(event);
        }
    }

    private void closeWebViewSessions() {
        // Throwable is caught so that a web view failure cannot stop the rest of logout.
        try {
            WebViewProvider webViewProvider = DependencyInjector.getInstance(WebViewProvider.class);
            webViewProvider.getWebViewSessionCloser().closeAll();
        } catch (Throwable throwable) {
            log.toError(throwable);
        }
    }

    private void unregisterReceivers() {
        log.toTrace("Unregister receivers");
        if (eventBus != null) {
            // unregister drops every bus subscription of this object, including the three made at
            // the start of login.
            eventBus.unregister(this);
        }
        unregisterReceiver(connectionChangeReceiver);
        unregisterReceiver(externalStorageChangeReceiver);
        unregisterReceiver(simCardsChangeReceiver);
    }

    /**
     * A receiver may never have been registered, for example after a failed login. Android throws
     * IllegalArgumentException for an unregistered receiver, and that is ignored here.
     */
    private void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                // pass
            }
        }
    }

    protected void saveStateProviders() {
        // Saving depends on a logged user, so it is skipped once the user has been cleared.
        if (userProvider.hasLoggedUser()) {
            networkManager.saveState();
            eventProvider.saveState();
        }
    }

    @Override
    public void logoutFromServer() {
        int i = 0;
        // Waits at most five rounds of five seconds, blocking the calling thread for up to about
        // 25 seconds. An interrupted sleep still counts as a round. Only the server is told; local
        // logout is separate.
        while (!networkManager.allTransmissionsFinished() && i < 5) {
            try {
                log.toDebug("Wait all transmissions are finished before logout");
                i++;
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                // pass, continue when sleep is interrupted
            }
        }
        sendLogout();
    }

    protected void sendLogout() {
        for (String server : multiServerProvider.getAllAvailableHosts()) {
            User user = userProvider.getCurrentUser(server);
            // Each host is handled on its own; a host with no user or no approved session is
            // skipped and logged.
            boolean hasStatusToLogout = user != null && userProvider.isSessionWithApprovedStatus(server);
            if (hasStatusToLogout) {
                // Push is turned off before the logout request, while the session is still valid.
                stopPushNotifications(server);

                RequestTransmissionHolder holder = networkManager.getRequestBuilder(server)
                        .setCommand(NetCommands.USER_LOGOUT)
                        .build();
                try {
                    networkManager.execute(holder);

                    UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
                    // The downloader is told about the logout only after the request succeeds; a
                    // failure is logged and the loop goes on to the next host.
                    useCaseProvider.getDownloader().onLogout(server);
                } catch (StatusException e) {
                    log.toError(e);
                }
            } else {
                log.toError(String.format("Do not send logout to %s", server));
            }
        }
    }

    private void stopPushNotifications(String server) {
        String defaultHost = multiServerProvider.getDefaultHost();
        // Push is set up only for the default host, and nothing is sent without a stored device
        // token.
        if (defaultHost.equals(server)) {
            String deviceToken = preferencesProvider.getGlobal().getString("device_token", "");
            if (!deviceToken.isEmpty()) {

                PushNotificationsSetupParameters parameters = new PushNotificationsSetupParameters(deviceToken, KEY_STOP_ACTION);
                RequestTransmissionHolder holder = networkManager
                        .getRequestBuilder(server)
                        .setCommand(NetCommands.PUSH_NOTIFICATIONS_SETUP)
                        .setRequestParameters(parameters)
                        .build();
                try {
                    networkManager.execute(holder);
                } catch (StatusException e) {
                    log.toError(e);
                }
            }
        }
    }

    protected void clearProviderState() {
        // Map cache and network are stopped before any state is cleared.
        mapCacheProvider.stopWork();
        networkManager.stopWork();
        // Mode, site and attachment processing are reset only while a user is logged in, and
        // before userProvider.clear removes that user.
        if (userProvider.hasLoggedUser()) {
            modeProvider.setSafetyEnabled(false);
            modeProvider.setOnShift(false);
            modeProvider.clear();
            siteProvider.clear();
            CustomAttachmentsProcessor attachmentsProcessor = DependencyInjector.getInstance(CustomAttachmentsProcessorImpl.class);
            attachmentsProcessor.stop();
        }
        userProvider.clear();
        configProvider.clear();
        eventProvider.clear();
        ticketProvider.clear();
        reportProvider.clear();
        statusProvider.clear();
        offlineProvider.stopWork();
        dialogProvider.clear();
        instanceProvider.clear();
        syncResourcesProvider.clear();
        multiServerProvider.clear();

        // These synchronizers come from the injector rather than fields and are stopped last.
        DependencyInjector.getInstance(RelatedInstancesSynchronizerImpl.class).stopWork();
        DependencyInjector.getInstance(ServerTimeSynchronizerImpl.class).stopWork();
    }

    protected void preLoginInitialization() {
        log.toDebug("Call pre-login initialization");
        // Configuration is refreshed before the database is opened, so later steps read current
        // settings.
        navigationManager.updateState();
        multiServerProvider.updateConfiguration();
        networkManager.updateConfiguration();
        chatProvider.updateConfiguration();
        resourceProvider.updateConfiguration();

        // The database and user table must exist before any user lookup during login or restore.
        dbManager.connectToDB();
        dbManager.initUserTable();
        initLogger();
        connectionAnalyzer.initialize();

        syncResourcesProvider.initialize();
    }

    protected void loadResourceForUser() {
        log.toDebug("Load all resources for user");
        // Reads from the user's tables, so connectToTablesFor must have been called.
        statusProvider.restoreState();
        eventProvider.restoreState();
        ticketProvider.restoreAllFromBase();
        chatProvider.restoreState();
        configProvider.setUpUserDefaultSettings();
        mapCacheProvider.restoreState();
        resourceProvider.restoreState();
    }


    protected void initLogger() {
        // TRACE is the default when the setting matches none of the four entries.
        LogLevel logLevel = LogLevel.TRACE;
        Context context = DependencyInjector.getInstance(Context.class);
        Resources resources = context.getResources();
        String levelNone = resources.getStringArray(R.array.log_level)[0];
        String levelTrace = resources.getStringArray(R.array.log_level)[1];
        String levelDebug = resources.getStringArray(R.array.log_level)[2];
        String info = resources.getStringArray(R.array.log_level)[3];


        String config = configProvider.getStringBy(SETTING_LOG_LEVEL);
        // The setting is matched against the first four entries of R.array.log_level in order. For
        // example, a value equal to the third entry gives DEBUG.
        if (config.equals(levelNone))
            logLevel = LogLevel.NONE;
        else if (config.equals(levelTrace))
            logLevel = LogLevel.TRACE;
        else if (config.equals(levelDebug))
            logLevel = LogLevel.DEBUG;
        else if (config.equals(info))
            logLevel = LogLevel.INFO;
        LoggerFactory.switchLogLevel(logLevel);
    }

    protected void startResourcesNeededContext() {
        startListenEvents();
        // Each call adds a new listener instance; this runs on login, code confirmation and
        // restore.
        configProvider.addUserConfigChangedListener(new FileTransferNetworkConfigChangedListener());
    }

    protected void clearOldUserData() {
        // The sync start time is reset at once, while log reduction and template and storage
        // cleanup run on the pool.
        configProvider.putLong("last_co_instances_sync_start_time", 0L);

        tasksExecutor.submit(new ReduceLogsSize());
        tasksExecutor.submit(new Runnable() {
            @Override
            public void run() {
                removeOldTemplates();
                storageManager.cleanStorageSpace();
            }
        });
    }

    protected void removeOldTemplates() {
        // For example, a 30-day period gives a cutoff of now minus 2,592,000,000 ms, and every
        // template whose last_used is at or before it is deleted. A period of 0 puts the cutoff at
        // now.
        int periodDays = configProvider.getIntBy(KEY_DATA_STORAGE_PERIOD);
        long periodMillis = TimeUnit.DAYS.toMillis(periodDays);
        long oldDate = System.currentTimeMillis() - periodMillis;

        GeneralDao dao = dbManager.getDao(Template.class);
        try {
            QueryBuilder builder = dao.queryBuilder();
            builder.where().le("last_used", oldDate);

            List<Template> templatesForRemove = builder.query();
            // An empty result skips the delete call; SQL errors are logged, and cleanup then
            // stops.
            if (!templatesForRemove.isEmpty()) {
                dao.delete(templatesForRemove);
            }
        } catch (SQLException e) {
            log.toError(e);
        }
    }


    protected void startListenEvents() {
        // These four subscriptions last until logout unregisters this object.
        eventBus.listenEvent(this, DeviceEvent.class);
        eventBus.listenEvent(this, NetworkConnectionChangedEvent.class);
        eventBus.listenEvent(this, ResourceUpdateStatusEvent.class);
        eventBus.listenEvent(this, SettingsListDownloadedEvent.class);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.PROVIDERS_CHANGED");
        filter.addAction("android.location.MODE_CHANGED");

        filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        // The connectivity receiver is built with the event bus; the storage and SIM receivers
        // take no arguments.
        connectionChangeReceiver = new ConnectionChangeReceiver(eventBus);
        context.registerReceiver(connectionChangeReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("android.intent.action.MEDIA_MOUNTED");
        filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        externalStorageChangeReceiver = new ExternalStorageChangeReceiver();
        context.registerReceiver(externalStorageChangeReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        simCardsChangeReceiver = new SimCardsChangeReceiver();
        context.registerReceiver(simCardsChangeReceiver, filter);
    }

    protected void initApplicationResourceForReceivedConfig() {
        // Toast and mode configuration are rebuilt from the received config, and the offline
        // provider is attached as a listener to events, sites and fields.
        toastProvider.rebuildConfiguration();
        modeProvider.rebuildConfiguration();
        eventProvider.subscribeListenerForOffline(offlineProvider);
        siteProvider.subscribeListenerForOffline(offlineProvider);
        fieldProvider.subscribeListenerForOffline(offlineProvider);
        networkManager.restoreState();
    }

    protected void startBackgroundActions() {
        log.toDebug("Start background actions");
        // Also run again on a pool thread each time SettingsListDownloadedEvent arrives.
        modeProvider.startBackgroundAction();
        eventProvider.startBackgroundAction();
        siteProvider.startBackgroundAction();
        ticketProvider.startBackgroundAction();
        networkManager.startBackgroundAction();
        logRequestProvider.startBackgroundAction();
        if (userProvider.isFeatureAllowed(Feature.CUSTOM_OBJECTS)) {
            instanceProvider.startBackgroundAction();
            startCOFullSync();
            startCustomInstanceSync();
            String server = multiServerProvider.getDefaultHost();
            // Only returning users start journal sync here; for first-time users it starts from
            // the CO_RECORDS completion event in onEvent.
            if (userProvider.hasLoggedUser() && !userProvider.isLoggedFirstTime(server, userProvider.getCurrentUser(server).getLogin())) {
                startJournalSync();
            }
        }

        managerProvider.getLocationUpdatesManager().restartListenLocationUpdates();

        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        // Enqueues a periodic download restart every 900,000 ms (15 minutes), first due 15 minutes
        // from now.
        long scheduledPeriod = TimeUnit.MINUTES.toMillis(15);
        long startTime = System.currentTimeMillis() + scheduledPeriod;
        boolean periodic = true;
        jobsProvider.getJobManager().enqueue(new RestartDownloadsJob(), null, startTime, scheduledPeriod, periodic);
    }

    protected void startCOFullSync() {
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        COFullSyncJobScheduler coFullSyncJobScheduler = jobsProvider.getCoFullSyncJobScheduler();
        coFullSyncJobScheduler.execute();
    }

    protected void startCustomInstanceSync() {
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        ModelSyncJobScheduler modelSyncJobScheduler = jobsProvider.getModelSyncJobScheduler();
        modelSyncJobScheduler.execute();
    }

    protected void startJournalSync() {
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        JournalSyncJobScheduler journalSyncJobScheduler = jobsProvider.getJournalSyncJobScheduler();
        journalSyncJobScheduler.execute();
    }

    protected void updateProvidersState(boolean isFirstLogin) throws StatusException {
        // Status, config and resource state are synced in that order; a StatusException stops the
        // remaining steps.
        statusProvider.syncStateFromServer();
        configProvider.syncStateFromServer();
        resourceProvider.syncStateFromServer(isFirstLogin);
    }

    @Override
    public Class getSubscriberClass() {
        return LoginProviderImpl.class;
    }

    @Override
    public void onEvent(LanberixEvent event) {
        // Dispatch compares exact classes, so a subclass of a listed event matches no branch.
        Class<? extends LanberixEvent> eventClass = event.getClass();
        if (eventClass == DeviceEvent.class) {
            onBroadCastEvent((DeviceEvent) event);
        } else if (eventClass == ResourceUpdateStatusEvent.class) {
            ResourceUpdateStatusEvent e = (ResourceUpdateStatusEvent) event;
            // Journal sync starts once, after custom object records finish syncing; the
            // subscription is then dropped so later completions do not start it again.
            if (e.status.resource == Resource.CO_RECORDS && e.status.syncStatus == SyncStatus.SYNC_COMPLETED) {
                startJournalSync();
                eventBus.stopListeningEvent(this, ResourceUpdateStatusEvent.class);
            }
        } else if (eventClass == NeedLogoutAndResetQuickLoginEvent.class) {
            if (userProvider.hasLoggedUser()) {
                userProvider.setLogoutInProgress(true);
                networkManager.beforeLogout();
                networkManager.stopWork();

                User user = userProvider.getCurrentUser(multiServerProvider.getDefaultHost());
                // Resetting the session removes the stored session that quick login needs.
                userProvider.resetSession(user);

                cancelAllJobs();

                NeedLogoutAndResetQuickLoginEvent loginEvent = (NeedLogoutAndResetQuickLoginEvent) event;
                // A full logout; whether an event is posted depends on the event's own notify
                // flag.
                logout(true, null, loginEvent.notify);
                if (!TextUtils.isEmpty(loginEvent.message)) {
                    toastProvider.showError(loginEvent.message);
                }
            }
        } else if (eventClass == NeedLogoutAndChangePasswordEvent.class) {
            if (userProvider.hasLoggedUser()) {
                userProvider.setLogoutInProgress(true);
                networkManager.beforeLogout();
                networkManager.stopWork();

                User currentUser = userProvider.getCurrentUser(multiServerProvider.getDefaultHost());
                // The old session is read before resetSession, and an empty string is used when no
                // current user is found.
                String oldSession = currentUser == null ? "" : currentUser.getSession();
                userProvider.resetSession(currentUser);

                cancelAllJobs();
                // A quiet logout; NEED_CHANGE_PASSWORD is posted instead of a logged-out event and
                // carries the old session.
                logout(true, null, false);

                Bundle logoutArgs = new Bundle(1);
                logoutArgs.putString("args__old_session", oldSession);

                ApplicationStateEvent changePasswordEvent = new ApplicationStateEvent(this, ApplicationStateEvent.State.NEED_CHANGE_PASSWORD);
                changePasswordEvent.args = logoutArgs;
                eventBus.post(changePasswordEvent);
            }
        } else if (eventClass == BackgroundLoginWithErrorEvent.class) {
            boolean hasLoggedUser = userProvider.hasLoggedUser();
            boolean approvedLoggedUser = userProvider.hasApprovedLoggedUser();
            boolean loginScreens = isShowingLoginScreens();
            boolean loginProcessInProgress = isLoginProcessInProgress();
            boolean onShift = modeProvider.isOnShift();

            // The event is ignored when no user is logged, or when an unapproved user sits on the
            // login or confirm-code screen with no login running and not on shift. For example,
            // that user idle on LoginFragment is ignored, but the same user during a running login
            // is handled.
            if (!hasLoggedUser || (!approvedLoggedUser && loginScreens && !loginProcessInProgress && !onShift)) {
                return;
            }

            BackgroundLoginWithErrorEvent loginErrorEvent = (BackgroundLoginWithErrorEvent) event;
            // Errors from hosts other than the default host are ignored.
            if (loginErrorEvent.server.equals(multiServerProvider.getDefaultHost())) {

                if (userProvider.isSessionWithNeedApproveStatus(multiServerProvider.getDefaultHost())) {
                    // An unapproved session is handed to the approval delegate and is not logged
                    // out.
                    OnNeedApproveSession approveSessionDelegate = new OnNeedApproveSession();
                    approveSessionDelegate.execute();
                } else {
                    userProvider.setLogoutInProgress(true);
                    networkManager.stopWork();

                    User user = userProvider.getCurrentUser(loginErrorEvent.server);
                    userProvider.resetSession(user);

                    Bundle args = new Bundle(3);
                    // The username and force flag travel in the USER_WAS_LOGGED_OUT event posted
                    // by this non-full logout.
                    args.putString("extra_username", user.getLogin());
                    args.putBoolean("extra_force_login_by_args", true);

                    logout(false, args);
                    String error = loginErrorEvent.error;
                    if (TextUtils.isEmpty(error)) {
                        error = l10n.getStringFor(R.string.error_unknown);
                    }

                    // An error with status 24 gets no toast; every other status shows the error or
                    // the unknown-error text.
                    if (loginErrorEvent.status != 24) {
                        toastProvider.showError(error);
                    }
                }
            }
        } else if (eventClass == NetworkConnectionChangedEvent.class) {
            NetworkConnectionChangedEvent e = (NetworkConnectionChangedEvent) event;
            // Going online starts a good-connection task unless one is already active.
            if (e.connection == Connection.ONLINE && !isRunningGoodConnectionTasks()) {
                goodConnectionTasksExecutor.submit(new GoodConnectionTask());
            }
        } else if (eventClass == SettingsListDownloadedEvent.class) {
            tasksExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    startBackgroundActions();
                }
            });
        }
    }

    /**
     * Only CONNECTION_CHANGED is handled. With "settingConnectionChecking" on, the analyzer
     * decides; otherwise a task is submitted directly when internet is available and none is
     * active.
     */
    private void onBroadCastEvent(DeviceEvent event) {
        switch (event.type) {
            case CONNECTION_CHANGED: {
                log.toTrace("On broadcast event: connection changed");
                if (configProvider.getBoolBy("settingConnectionChecking")) {
                    connectionAnalyzer.analyzeConnection();
                } else if (!isRunningGoodConnectionTasks() && networkManager.isInternetAvailable()) {
                    goodConnectionTasksExecutor.submit(new GoodConnectionTask());
                }
                break;
            }
        }
    }


    private boolean isLoginProcessInProgress() {
        return loginProcessInProgress;
    }

    public boolean isRunningGoodConnectionTasks() {
        try {
            // The cast holds because the executor comes from Executors.newFixedThreadPool. Only
            // running tasks count, so a task still waiting in the queue gives false; any exception
            // also gives false.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) goodConnectionTasksExecutor;
            return pool.getActiveCount() > 0;

        } catch (Exception e) {
            log.toError(e);

            return false;
        }
    }

    private boolean isShowingLoginScreens() {
        // Only the exact LoginFragment or ConfirmCodeFragment classes count as login screens.
        AboveFragment aboveFragment = navigationManager.getTopPage();
        return aboveFragment != null &&
                (aboveFragment.getClass().equals(LoginFragment.class) ||
                        aboveFragment.getClass().equals(ConfirmCodeFragment.class));
    }

    private void cancelAllJobs() {
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        // Cancels every job, including the periodic download restart and the sync jobs.
        jobsProvider.getJobManager().cancelAll();
    }

    /**
     * Handles a good connection: a user who logged in offline logs in to the server again, kept
     * requests and offline edits are sent, and waiting transfers are resumed.
     */
    final class GoodConnectionTask implements Runnable {

        @Override
        public void run() {
            String server = multiServerProvider.getDefaultHost();
            if (userProvider.hasLoggedUser()) {
                long lastLoginTime = userProvider.getCurrentUser(server).getLoggedTime();
                long diffTime = System.currentTimeMillis() - lastLoginTime;

                // Skips work within 3,000 ms of login. For example, a login at t followed by a
                // connection event at t+2s returns here, while one at t+4s continues.
                if (diffTime < TimeUnit.SECONDS.toMillis(3)) {
                    return;
                }
            }

            log.toDebug("Internet available: send all offline requests");

            if (userProvider.isUserLoggedInOffline() && userProvider.hasLoggedUser()) {
                log.toDebug("User was logged in offline: send login request");
                User user = userProvider.getCurrentUser(server);
                try {
                    userProvider.loginToServer(server, user);
                    if (!userProvider.isSessionWithApprovedStatus(server)) {
                        // A server login that succeeds but leaves the session unapproved is
                        // reported through a background login error event.
                        userProvider.sendBackgroundLoginErrorEvent(server, new BackgroundLoginWithErrorEvent(this, server, "Session not approved"));
                    }
                } catch (StatusException e) {
                    log.toError(e);
                    // Only these statuses raise a background login error event, with the
                    // provider's message for the code; other statuses are only logged.
                    if (e.getStatus() == 8
                            || e.getStatus() == 601
                            || e.getStatus() == 11
                            || e.getStatus() == 602
                            || e.getStatus() == 24
                            || e.getStatus() == 29) {
                        String errorMessage = statusProvider.getMessageForCode(e.getStatus(), e.getMessage());
                        userProvider.sendBackgroundLoginErrorEvent(server, new BackgroundLoginWithErrorEvent(this, server, errorMessage));
                    }
                }
                // The login job is scheduled after the re-login attempt, whether or not it
                // succeeded.
                scheduleCoreBackgroundSync();
            }

            // The rest runs only for an approved user with no logout in progress.
            if (userProvider.hasApprovedLoggedUser() && !userProvider.isLogoutInProgress()) {
                offlineProvider.sendKeptRequests();
                for (String h : multiServerProvider.getAllAvailableHosts()) {
                    instanceProvider.syncOfflineEditedInstances(h, coProvider.getLocalCOList(h));
                }

                boolean allowed = Connectivity.isCurrentConnectionAllowedForFileTransfer(context);
                log.toTrace(String.format("Allowed connection for file transfer: %s", allowed));
                // Media and download resumption depend on the current connection being allowed for
                // file transfer; kept requests and instance sync do not.
                if (allowed) {
                    networkManager.startOnlyWaitMedia();

                    UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
                    for (String h : multiServerProvider.getAllAvailableHosts()) {
                        useCaseProvider.getDownloader().startAllWaiting(h);
                    }
                }
                mapCacheProvider.restoreState();
            }
        }
    }

    /**
     * Watches "settingFileTransferNetwork". When the setting changes, started media is restarted
     * if the current connection is allowed, and nothing is done otherwise.
     */
    final class FileTransferNetworkConfigChangedListener implements ConfigProvider.UserConfigChangedListener {
        @Override
        public String getKey() {
            return "settingFileTransferNetwork";
        }

        @Override
        public void onConfigChanged() {
            Context applicationContext = DependencyInjector.getInstance(Context.class);
            boolean allowed = Connectivity.isCurrentConnectionAllowedForFileTransfer(applicationContext);
            log.toTrace(String.format("Allowed connection for file transfer: %s", allowed));
            if (allowed) {
                networkManager.restartAllStartedMedia();
            }
        }
    }

    /**
     * Holds the optional login dialog. When upload deserialization starts, cancel is forbidden and
     * progress moves to 85.
     */
    private static class MyDeserializeStartedListener implements UploadRequestTransmission.DeserializeStartedListener {
        private final ManageableDialog dialog;

        public MyDeserializeStartedListener(ManageableDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onDeserializeStarted() {
            if (dialog != null) {
                dialog.forbidCancel();
                dialog.updateProgress(85);
            }
        }
    }

}
