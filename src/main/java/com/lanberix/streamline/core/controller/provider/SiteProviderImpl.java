/*
 * Tracks which work site the user is logged in to, logs in and out of sites over the network, and
 * decides from repeated nearest-site results when to ask the user with a dialog or act without
 * asking. startBackgroundAction loads thresholds through initVariables and starts the
 * position-sending job. backgroundSendPositions posts positions to each host; for the default host
 * it feeds the first returned site, or a placeholder with id -1, into nearestSiteReceived.
 * nearestSiteReceived counts repeats through UserSiteStatus and routes to checkIfNeedLogIn or
 * checkIfNeedLogOut. Site ids, counters and the lock flag are written to configProvider as they
 * change, so restoreState can rebuild them after a restart.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.mapper.LocationMapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.OfflineRequestWatcher;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.json.parameters.IDParameters;
import com.lanberix.streamline.core.model.DeviceLocationPointType;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.domain.usecase.SendPositionsJobCleaner;
import com.lanberix.streamline.domain.usecase.SendPositionsJobScheduler;
import com.lanberix.streamline.events.LoggedInToSiteEvent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.ui.activity.dialog.SiteLoginOutDialog;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.SiteLoginOutDialogFragment;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@Global
public class SiteProviderImpl extends BaseProviderImpl implements SiteProvider {

    /**
     * Fragment tags given to DialogProvider.show, so the automatic login and logout paths can hide
     * a dialog that was shown earlier for the same mode.
     */
    private static final String TAG_DIALOG_LOGIN = "site login dialog";
    private static final String TAG_DIALOG_LOGOUT = "site logout dialog";

    /**
     * Configuration keys read in initVariables; the public radius key is instead read on every
     * isUserNearSite call.
     */
    public static final String SETTING_KEY_WRONG_LOCATION_RADIUS = "radius";
    private static final String KEY_CAN_BE_LOGGED_IN_OFFLINE = "ability_login_in_offline_mode";
    private static final String KEY_ALLOWED_DISTANCE_TO_SITE = "radius_login";
    private static final String SAME_POSITIONS_BEFORE_AUTO_LOGOUT = "auto_logout_after";
    private static final String KEY_SAME_POSITIONS_BEFORE_AUTO_LOGIN = "auto_login_after";
    private static final String SAME_POSITIONS_BEFORE_DIALOG_SHOW = "packets_number";
    private static final String KEY_ALLOWED_DIALOG_SHOW_COUNT = "answers_number";
    private static final String KEY_LOG_IN_AUTOMATICALLY = "send_auto_login";

    /**
     * Storage keys for the UserSiteStatus counters and lock; each setter writes through at once,
     * so restoreState sees the latest values.
     */
    private static final String KEY_STATE_DIALOG_SHOW_COUNT = "key_state_dialog_show_count";
    private static final String KEY_STATE_AUTO_LOGIN_LOGOUT_LOCKED = "key_state_auto_login_logout_locked";
    private static final String KEY_STATE_SAME_POSITIONS_COUNT = "key_state_same_positions_count";

    /**
     * Site ids saved under these keys use -1 for none, and restoreState skips the lookup for -1.
     * The login time holds System.currentTimeMillis after a server login and -1 after a server
     * logout.
     */
    private static final String KEY_STATE_SITE_LOGGED_IN = "key_state_site_logged_in";
    private static final String KEY_STATE_SITE_LAST_RECEIVED = "key_state_site_last_received";
    private static final String KEY_STATE_SITE_LOGGED_OUT_MANUALLY = "key_state_site_logged_out_manually";
    private static final String KEY_SITE_LOGIN_TIME = "site_login_time";

    @Dependency protected Context context;
    @Dependency(type = UserProviderImpl.class) protected UserProvider userProvider;
    @Dependency(type = ConfigProviderImpl.class) protected ConfigProvider configProvider;
    @Dependency(type = L10NProviderImpl.class) protected L10NProvider l10n;
    @Dependency(type = MultiServerProviderImpl.class) protected MultiServerProvider multiServerProvider;
    @Dependency(type = ModeProviderImpl.class) protected ModeProvider modeProvider;
    @Dependency(type = ToastProviderImpl.class) protected ToastProvider toastProvider;
    @Dependency(type = NetworkManagerImpl.class) protected NetworkManager networkManager;
    @Dependency(type = StreamlineResourceProviderImpl.class) protected StreamlineResourceProvider resourceProvider;
    @Dependency(type = JobsProvider.class) protected JobsProvider jobsProvider;
    @Dependency(type = GreenRobotEventBus.class) protected LanberixEventBus eventBus;

    // Persisted counters that decide when to show the login/logout dialog or act automatically
    final class UserSiteStatus {

        /**
         * Dialogs shown since the last reset; once it reaches allowedDialogShowCount, no more
         * dialogs appear and only automatic actions remain possible. It is package-visible so
         * userCancelledByDialog can log it.
         */
        int dialogShowCount;
        /**
         * Number of consecutive nearestSiteReceived calls for the same site id since the last
         * reset; it gates both dialogs and automatic actions.
         */
        private int samePositionsCount;
        /**
         * Set when the user cancels a dialog or an automatic action fails, and cleared when a
         * dialog is shown; while set, needLogInAutomatically and needLogOutAutomatically return
         * false.
         */
        private boolean autoLoginLogoutLocked;

        UserSiteStatus() {
        }

        /**
         * Used by restoreState with persisted counts; the lock flag is applied afterwards through
         * its setter.
         */
        UserSiteStatus(int dialogShowCount, int samePositionsCount) {
            this.dialogShowCount = dialogShowCount;
            this.samePositionsCount = samePositionsCount;
        }

        /**
         * Memory and storage are updated together, so a restart restores the same lock state.
         */
        public void setAutoLoginLogoutLocked(boolean locked) {
            autoLoginLogoutLocked = locked;
            configProvider.putBoolean(KEY_STATE_AUTO_LOGIN_LOGOUT_LOCKED, locked);
        }

        /**
         * Zeroes both counters in memory and in storage and stores false for the lock. It is
         * called when a new site is seen, on logout, on automatic login and from initVariables.
         */
        public void reset() {
            dialogShowCount = 0;
            samePositionsCount = 0;
            configProvider.putInt(KEY_STATE_DIALOG_SHOW_COUNT, dialogShowCount);
            configProvider.putInt(KEY_STATE_SAME_POSITIONS_COUNT, samePositionsCount);
            configProvider.putBoolean(KEY_STATE_AUTO_LOGIN_LOGOUT_LOCKED, false);
        }

        public void oneMoreDialogShown() {
            dialogShowCount += 1;
            configProvider.putInt(KEY_STATE_DIALOG_SHOW_COUNT, dialogShowCount);
        }

        public void resetSamePositionsCount() {
            samePositionsCount = 0;
            configProvider.putInt(KEY_STATE_SAME_POSITIONS_COUNT, samePositionsCount);
        }

        public void samePositionReceived() {
            samePositionsCount += 1;
            log.toTrace(String.format("Received same positions: %d", samePositionsCount));
            configProvider.putInt(KEY_STATE_SAME_POSITIONS_COUNT, samePositionsCount);
        }

        /**
         * A dialog is due only while fewer than allowedDialogShowCount dialogs have been shown and
         * at least samePositionsBeforeDialogShow repeats have arrived. Example with an allowed
         * count of 2 and a threshold of 3: shown 1 and repeats 3 gives true; shown 2 and repeats 5
         * gives false; shown 0 and repeats 2 gives false.
         */
        public boolean needLogInOutByDialog() {
            boolean result = true;
            if (dialogShowCount >= allowedDialogShowCount) {
                result = false;
            } else if (samePositionsCount < samePositionsBeforeDialogShow) {
                result = false;
            }
            return result;
        }

        /**
         * True when the lock is clear and the repeat count has reached
         * samePositionsBeforeAutoLogIn. With a threshold of 4, the fourth consecutive report of
         * the same site qualifies, because samePositionReceived runs before this check.
         */
        public boolean needLogInAutomatically() {
            boolean result = true;
            if (autoLoginLogoutLocked || samePositionsCount < samePositionsBeforeAutoLogIn) result = false;
            return result;
        }

        /**
         * Same rule as automatic login but with samePositionsBeforeAutoLogOut. The count here is
         * driven by the received site, which differs from the logged-in one.
         */
        public boolean needLogOutAutomatically() {
            boolean result = true;
            if (autoLoginLogoutLocked || samePositionsCount < samePositionsBeforeAutoLogOut) result = false;
            return result;
        }
    }

    /**
     * Loaded from configuration in initVariables and zero until then.
     */
    protected int allowedDistanceToSite;
    protected int allowedDialogShowCount;
    protected int samePositionsBeforeAutoLogIn;
    protected int samePositionsBeforeAutoLogOut;
    protected int samePositionsBeforeDialogShow;
    protected boolean canLogInOutOnlyManually;
    protected boolean canBeLoggedInOffline;
    /**
     * Current site, last nearest site and last manually left site; their ids are mirrored under
     * the KEY_STATE_* keys.
     */
    protected Site siteLoggedIn, siteLastReceived, siteLoggedOutManually;
    /**
     * Replaced with a new instance in restoreState.
     */
    protected UserSiteStatus userSiteStatus = new UserSiteStatus();


    public SiteProviderImpl() {
        super(SiteProvider.class);
    }

    /**
     * Reached from the negative dialog button. It restarts the repeat count and locks automatic
     * actions, so nothing happens until the same site has been seen enough times again and a
     * dialog clears the lock. The dialog count was already raised when the dialog was shown.
     */
    @Override
    public void userCancelledByDialog() {
        userSiteStatus.resetSamePositionsCount();
        userSiteStatus.setAutoLoginLogoutLocked(true);
        log.toTrace(String.format("User cancelled 'site login/logout' dialog, now count of shown dialogs: %d",
                userSiteStatus.dialogShowCount));
    }


    /**
     * Sends SITES_LOGIN with the site id to the default host. Local state and the login time
     * change only after execute returns, so a StatusException leaves them untouched and is logged
     * and rethrown to the caller.
     */
    @Override
    public void loginToSite(Site site) throws StatusException {
        IDParameters parameters = new IDParameters();
        parameters.id = site.getId();

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.SITES_LOGIN)
                .setRequestParameters(parameters)
                .build();
        try {
            networkManager.execute(request);
            setSiteLoggedIn(site);
            configProvider.putLong(KEY_SITE_LOGIN_TIME, System.currentTimeMillis());
        } catch (StatusException e) {
            log.toError(e);
            throw e;
        }
    }

    /**
     * Login and logout results pass through here: it persists the id, or -1 for null, and posts
     * LoggedInToSiteEvent. Passing null also resets the UserSiteStatus counters.
     */
    protected void setSiteLoggedIn(Site site) {
        this.siteLoggedIn = site;
        if (site == null) {
            userSiteStatus.reset();
            configProvider.putInt(KEY_STATE_SITE_LOGGED_IN, -1);
        } else {
            configProvider.putInt(KEY_STATE_SITE_LOGGED_IN, site.getId());
        }
        eventBus.post(new LoggedInToSiteEvent(this, site));
    }

    /**
     * Mirrors loginToSite with SITES_LOGOUT. On success it clears the site and stores -1 as the
     * login time; on failure nothing local changes.
     */
    @Override
    public void logoutOfSite(Site site) throws StatusException {
        IDParameters parameters = new IDParameters();
        parameters.id = site.getId();

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.SITES_LOGOUT)
                .setRequestParameters(parameters)
                .build();
        try {
            networkManager.execute(request);
            setSiteLoggedIn(null);
            configProvider.putLong(KEY_SITE_LOGIN_TIME, -1L);
        } catch (StatusException e) {
            log.toError(e);
            throw e;
        }
    }

    /**
     * Returns -1 when nothing was stored or after a server logout.
     */
    @Override
    public long getTimeOfLogin() {
        return configProvider.getLongBy(KEY_SITE_LOGIN_TIME, -1L);
    }

    /**
     * Returns 0 when the server accepted the login and 1 when the login was only recorded locally
     * because there is no internet; any other status is rethrown. The offline path does not write
     * a new login time.
     */
    @Override
    public int loginToSiteManually(Site site) throws StatusException {
        log.toDebug(String.format("Login manually to site %d", site.getId()));
        try {
            loginToSite(site);
            return 0;
        } catch (StatusException e) {
            // status -3: no connection, so the login is kept locally
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                log.toTrace("Internet is not available, so login to site offline");
                setSiteLoggedIn(site);
                return 1;
            } else {
                log.toError(e);
                throw e;
            }
        }
    }


    /**
     * Uses the same 0/1 result convention. Both success paths record the site as left manually,
     * which makes checkIfNeedLogIn ignore that site while it stays the one recorded; other
     * statuses are rethrown with nothing changed.
     */
    @Override
    public int logoutOfSiteManually(Site site) throws StatusException {
        log.toDebug(String.format("Logout manually from site %d", site.getId()));
        try {
            logoutOfSite(site);
            this.siteLoggedOutManually = site;
            configProvider.putInt(KEY_STATE_SITE_LOGGED_OUT_MANUALLY, site.getId());
            return 0;
        } catch (StatusException e) {
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                log.toTrace("Internet is not available, so logout of site offline");
                setSiteLoggedIn(null);
                this.siteLoggedOutManually = site;
                configProvider.putInt(KEY_STATE_SITE_LOGGED_OUT_MANUALLY, site.getId());
                return 1;
            } else {
                log.toError(e);
                throw e;
            }
        }
    }

    @Override
    public boolean isLoggedToSite() {
       return siteLoggedIn != null;
    }

    @Override
    public Site getLoggedSite() {
        return siteLoggedIn;
    }

    /**
     * Resets all stored state to its defaults and cancels the send-positions job. siteLoggedIn is
     * assigned directly rather than through setSiteLoggedIn, so no LoggedInToSiteEvent is posted
     * here.
     */
    @Override
    public void clear() {
        userSiteStatus.reset();
        configProvider.putInt(KEY_STATE_DIALOG_SHOW_COUNT, 0);
        configProvider.putBoolean(KEY_STATE_AUTO_LOGIN_LOGOUT_LOCKED, false);
        configProvider.putInt(KEY_STATE_SAME_POSITIONS_COUNT, 0);

        siteLoggedIn = null;
        configProvider.putInt(KEY_STATE_SITE_LOGGED_IN, -1);
        siteLastReceived = null;
        configProvider.putInt(KEY_STATE_SITE_LAST_RECEIVED, -1);
        siteLoggedOutManually = null;
        configProvider.putInt(KEY_STATE_SITE_LOGGED_OUT_MANUALLY, -1);

        SendPositionsJobCleaner sendPositionsJobCleaner = jobsProvider.getSendPositionsJobCleaner();
        sendPositionsJobCleaner.cancel();
    }

    /**
     * Rebuilds the three sites from stored ids through resourceProvider on the default host, then
     * rebuilds the counters. The logged-in site is restored through setSiteLoggedIn, so a
     * LoggedInToSiteEvent is posted during restore.
     */
    @Override
    public void restoreState() {
        int siteLastReceivedId = configProvider.getIntBy(KEY_STATE_SITE_LAST_RECEIVED, -1);
        int siteLoggedInId = configProvider.getIntBy(KEY_STATE_SITE_LOGGED_IN, -1);
        int siteLoggedOutManuallyId = configProvider.getIntBy(KEY_STATE_SITE_LOGGED_OUT_MANUALLY, -1);
        if (siteLastReceivedId != -1) {
            log.toTrace(String.format("Restored last received site, id: %d", siteLastReceivedId));
            siteLastReceived = resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), siteLastReceivedId);
        }
        if (siteLoggedInId != -1) {
            log.toTrace(String.format("Restored site, user is logged in, id: %d", siteLoggedInId));
            setSiteLoggedIn(resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), siteLoggedInId));
        }
        if (siteLoggedOutManuallyId != -1) {
            log.toTrace(String.format("Restored site, user logged out manually, id: %d", siteLoggedOutManuallyId));
            siteLoggedOutManually = resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), siteLoggedOutManuallyId);
        }
        // Counters are read after the site restore, which matters because setSiteLoggedIn(null)
        // would already have reset the stored values.
        int dialogShowCount = configProvider.getIntBy(KEY_STATE_DIALOG_SHOW_COUNT, 0);
        log.toTrace(String.format("Restored dialog show count: %d", dialogShowCount));
        int samePositionsCount = configProvider.getIntBy(KEY_STATE_SAME_POSITIONS_COUNT, 0);
        log.toTrace(String.format("Restored same positions received count: %d", samePositionsCount));
        userSiteStatus = new UserSiteStatus(dialogShowCount, samePositionsCount);

        // The lock is applied through the setter, which writes the same value back to storage.
        boolean autoLoginLogoutLocked = configProvider.getBoolBy(KEY_STATE_AUTO_LOGIN_LOGOUT_LOCKED);
        log.toTrace(String.format("Restored auto login logout locked: %s", autoLoginLogoutLocked));
        userSiteStatus.setAutoLoginLogoutLocked(autoLoginLogoutLocked);
    }

    /**
     * Checks proximity against the position currently held by the positions repository.
     */
    @Override
    public boolean isUserNearSite(Site site) {
        PositionsRepository positionsRepository = DependencyInjector
                .getInstance(RepositoryProvider.class)
                .getPositionsRepository();
        Position position = positionsRepository.getActualPosition();
        return isUserNearSite(position, site);
    }

    /**
     * With a location fix, near means the distance, which Location.distanceTo gives in metres, is
     * within the radius setting; with an empty position only the cell id test counts. Example with
     * a radius of 200: a distance of 150 is near whatever the cell is.
     */
    @Override
    public boolean isUserNearSite(Position position, Site site){
        Location siteLocation = site.getLocationPoint().getLocation();
        Location myLocation = LocationMapper.INSTANCE.fromPosition(position);
        boolean myLocationIsEmpty = position.isEmpty();
        // The radius comes from the setting each call, not from allowedDistanceToSite.
        int radius = configProvider.getIntBy(SETTING_KEY_WRONG_LOCATION_RADIUS);
        boolean nearByRadius = myLocation.distanceTo(siteLocation) <= radius;
        HashSet<String> siteCGI = site.getLocationPoint().getCell();
        String deviceCGI = position.getCell();
        // A site without a cell set never matches by cell.
        boolean nearByCGI = siteCGI != null && siteCGI.contains(deviceCGI);
        // Without a location fix, fall back to the cell id match
        boolean nearSite = myLocationIsEmpty ? nearByCGI : nearByRadius;
        if (nearSite) {
            String format = "User is near site %d, `radius`: %d, `near by radius`: %b, `by cgi`: %b";
            log.toTrace(String.format(format, site.getId(), radius, nearByRadius, nearByCGI));
        }
        return nearSite;
    }

    /**
     * When the watcher reports an interrupted SITES_LOGIN request, OfflineSiteLoginListener may
     * undo the local login.
     */
    @Override
    public void subscribeListenerForOffline(OfflineRequestWatcher offlineRequestWatcher) {
        offlineRequestWatcher.listen(NetCommands.SITES_LOGIN, new OfflineSiteLoginListener());
    }

    /**
     * Must run before nearestSiteReceived does anything useful: with every threshold still zero,
     * needLogInOutByDialog is always false because a show count of 0 is already at least 0.
     */
    protected void initVariables() {
        log.toTrace("Init variables");
        // The setting enables automatic sending, so it is inverted into a manual-only flag.
        canLogInOutOnlyManually = !configProvider.getBoolBy(KEY_LOG_IN_AUTOMATICALLY);
        log.toTrace(String.format("Site login/logout only manually: %s", canLogInOutOnlyManually));
        allowedDialogShowCount = configProvider.getIntBy(KEY_ALLOWED_DIALOG_SHOW_COUNT);
        log.toTrace(String.format("Count times, site login/logout dialog can be shown: %d", allowedDialogShowCount));
        samePositionsBeforeAutoLogIn = configProvider.getIntBy(KEY_SAME_POSITIONS_BEFORE_AUTO_LOGIN);
        log.toTrace(String.format("Same positions before auto login: %d", samePositionsBeforeAutoLogIn));
        samePositionsBeforeAutoLogOut = configProvider.getIntBy(SAME_POSITIONS_BEFORE_AUTO_LOGOUT);
        log.toTrace(String.format("Same positions before auto logout: %d", samePositionsBeforeAutoLogOut));
        samePositionsBeforeDialogShow = configProvider.getIntBy(SAME_POSITIONS_BEFORE_DIALOG_SHOW);
        log.toTrace(String.format("Same positions before dialog show: %d", samePositionsBeforeDialogShow));
        allowedDistanceToSite = configProvider.getIntBy(KEY_ALLOWED_DISTANCE_TO_SITE);
        log.toTrace(String.format("Allowed distance to site: %d", allowedDistanceToSite));
        canBeLoggedInOffline = configProvider.getBoolBy(KEY_CAN_BE_LOGGED_IN_OFFLINE);
        log.toTrace(String.format("Can login to site offline: %s", canBeLoggedInOffline));

        userSiteStatus.reset();
    }

    /**
     * Guards run in order: feature allowed, site not mobile, automatic mode enabled. A new site id
     * then resets the counters before counting, so the site sequence A, A, B gives repeat counts
     * 1, 2 and then 1.
     */
    protected void nearestSiteReceived(Site site) {
        log.toDebug(String.format("Nearest site received %d", site.getId()));
        if (!userProvider.isFeatureAllowed(Feature.SITE_LOGIN)) {
            log.toTrace("Site login feature is not allowed");
            return;
        }
        if (site.isMobile()) {
            log.toTrace("Site is mobile, ignore it");
            return;
        }
        if (canLogInOutOnlyManually) {
            log.toTrace("Can login only manually, so ignore received site");
            return;
        }
        // Only a change of id resets the counters; the first site after a restart or clear, when
        // siteLastReceived is null, just continues the stored count.
        if (siteLastReceived != null && siteLastReceived.getId() != site.getId()) {
            log.toTrace("Received site is new, reset all counters");
            userSiteStatus.reset();
        }

        userSiteStatus.samePositionReceived();
        siteLastReceived = site;
        // When logged in, any other received site, including the -1 placeholder, starts the logout
        // check for the current site. When not logged in, the placeholder never leads to a login.
        if (isLoggedToSite()) {
            int siteLoggedInId = siteLoggedIn.getId();
            log.toTrace(String.format("User is currently logged in to site: %d", siteLoggedInId));
            if (!siteLoggedIn.equals(site)) {
                checkIfNeedLogOut(siteLoggedIn);
            }
        } else if (site.getId() != -1) {
            checkIfNeedLogIn(site);
        }
        // Persisted so restoreState can compare the next site against it after a restart.
        if (siteLastReceived != null)
            configProvider.putInt(KEY_STATE_SITE_LAST_RECEIVED, siteLastReceived.getId());
    }


    /**
     * The dialog takes precedence; an automatic logout is tried only when no dialog is due.
     */
    protected void checkIfNeedLogOut(Site site) {
        log.toTrace("Check if need logout");
        if (userSiteStatus.needLogInOutByDialog()) {
            logOutByDialog(site);
        } else if (userSiteStatus.needLogOutAutomatically()) {
            logOutAutomatically(site);
        }
    }

    /**
     * MainActivity being among the injector's singletons is taken as a sign that the UI is
     * running. In that case a fragment is shown with a 2-second vibration; otherwise the
     * standalone SiteLoginOutDialog activity starts with mode 1. In both cases the dialog is
     * counted, the repeat count restarts and the lock clears.
     */
    protected void logOutByDialog(Site site) {
        log.toTrace(String.format("Show logout dialog for site: %d", site.getId()));
        boolean appNotKilled = DependencyInjector.currentSingletons().containsKey(MainActivity.class);
        if (appNotKilled) {
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
            SimpleDialogFragment dialogFragment = new SiteLoginOutDialogFragment(site, SiteLoginOutDialogFragment.Mode.LOGOUT);
            dialogFragment.setOnButtonClickListener(new LoginOutClickListener(SiteLoginOutDialogFragment.Mode.LOGOUT, site));
            dialogProvider.show(dialogFragment, TAG_DIALOG_LOGOUT);
            deviceManager.vibrate(TimeUnit.SECONDS.toMillis(2));
        } else {
            showSiteLoginLogoutActivity(site.getId(), 1);
        }
        userSiteStatus.oneMoreDialogShown();
        userSiteStatus.resetSamePositionsCount();
        userSiteStatus.setAutoLoginLogoutLocked(false);
    }

    /**
     * The mode extra is 0 for login and 1 for logout. FLAG_ACTIVITY_NEW_TASK is required by
     * Android when starting an activity from a non-activity context.
     */
    protected void showSiteLoginLogoutActivity(int siteId, int mode) {
        Intent intent = new Intent(context, SiteLoginOutDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("site", siteId);
        intent.putExtra("mode", mode);//0 login, 1 logout
        context.startActivity(intent);
    }

    /**
     * First dismisses any pending logout dialog, by tag inside the app or by broadcast to the
     * standalone activity, then calls the server. The toast is shown only when the UI is running.
     * A failure sets the lock, so the logout is not retried on every position until a dialog
     * clears it.
     */
    protected void logOutAutomatically(Site site) {
        log.toDebug(String.format("Logout automatically from site: %d", site.getId()));
        boolean appNotKilled = DependencyInjector.currentSingletons().containsKey(MainActivity.class);
        if (appNotKilled) {
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            dialogProvider.hide(TAG_DIALOG_LOGOUT);
        } else {
            Intent intent = new Intent("com.lanberix.streamline.SITE_LOGIN_OUT_DIALOG_FINISH");
            context.sendBroadcast(intent);
        }
        try {
            logoutOfSite(site);
            if (appNotKilled) {
                String message = l10n.getStringFor(R.string.auto_logout_site_part) + " %s";
                showInfoToast(String.format(message, site.getName()));
            }
        } catch (StatusException e) {
            log.toError(e);
            userSiteStatus.setAutoLoginLogoutLocked(true);
        }
    }

    /**
     * Guards: the user is on shift, the site is not the one left manually, a user is logged in,
     * and offline sessions are allowed to log in to sites. Then, as with logout, the dialog takes
     * precedence over the automatic action.
     */
    protected void checkIfNeedLogIn(Site site) {
        log.toTrace("Check if need login");
        if (!modeProvider.isOnShift()) {
            log.toTrace("User is currently off shift, can't login to site");
            return;
        }
        // siteLastReceived was set to the incoming site just before this call, so this compares
        // the incoming site with the one left manually.
        if (siteLastReceived.equals(siteLoggedOutManually)) {
            log.toTrace("Received site is the one, user has log out manually, so ignore it");
            return;
        }
        if (!userProvider.hasLoggedUser()) {
            log.toTrace("User is not logged in, so ignore it");
            return;
        }
        if (userProvider.isUserLoggedInOffline()) {
            if (!canBeLoggedInOffline) {
                log.toTrace("User is logged in offline and offline login to site is not allowed, so ignore it");
                return;
            }
        }
        if (userSiteStatus.needLogInOutByDialog()) {
            logInByDialog(site);
        } else if (userSiteStatus.needLogInAutomatically()) {
            logInAutomatically(site);
        }
    }

    /**
     * Counterpart of logOutByDialog using login mode 0 and the login dialog tag; it updates the
     * counters in the same way.
     */
    protected void logInByDialog(Site site) {
        log.toTrace(String.format("Show login dialog for site: %d", site.getId()));
        boolean appNotKilled = DependencyInjector.currentSingletons().containsKey(MainActivity.class);
        if (appNotKilled) {
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
            SimpleDialogFragment dialogFragment = new SiteLoginOutDialogFragment(site, SiteLoginOutDialogFragment.Mode.LOGIN);
            dialogFragment.setOnButtonClickListener(new LoginOutClickListener(SiteLoginOutDialogFragment.Mode.LOGIN, site));
            dialogProvider.show(dialogFragment, TAG_DIALOG_LOGIN);
            deviceManager.vibrate(TimeUnit.SECONDS.toMillis(2));
        } else {
            showSiteLoginLogoutActivity(site.getId(), 0);
        }
        userSiteStatus.oneMoreDialogShown();
        userSiteStatus.resetSamePositionsCount();
        userSiteStatus.setAutoLoginLogoutLocked(false);
    }

    /**
     * Counters are reset before the attempt, so another automatic login needs a full run of
     * repeats. A failure sets the lock, and a success goes through setSiteLoggedIn via
     * loginToSite.
     */
    protected void logInAutomatically(final Site site) {
        userSiteStatus.reset();
        log.toDebug(String.format("Login to site %s automatically", site.getName()));
        boolean appNotKilled = DependencyInjector.currentSingletons().containsKey(MainActivity.class);
        if (appNotKilled) {
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            dialogProvider.hide(TAG_DIALOG_LOGIN);
        } else {
            Intent intent = new Intent("com.lanberix.streamline.SITE_LOGIN_OUT_DIALOG_FINISH");
            context.sendBroadcast(intent);
        }
        try {
            loginToSite(site);
            if (appNotKilled) {
                String message = l10n.getStringFor(R.string.auto_login_site_part) + " %s";
                showInfoToast(String.format(message, site.getName()));
            }
        } catch (StatusException e) {
            log.toError(e);
            log.toError(String.format("Error while login to site %s automatically : %s", site.getName(), e.getMessage()));
            userSiteStatus.setAutoLoginLogoutLocked(true);
        }
    }

    /**
     * The toast is posted to MainActivity's UI thread because callers reach here from
     * backgroundSendPositions rather than from a UI callback. Callers invoke this only after
     * checking that MainActivity is among the singletons.
     */
    protected void showInfoToast(final String message) {
        MainActivity activity = DependencyInjector.getInstance(MainActivity.class);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastProvider.showInfo(message);
            }
        });
    }

    /**
     * initVariables runs before the job is scheduled, so the thresholds are loaded before any
     * position result arrives.
     */
    @Override
    public void startBackgroundAction() {
        initVariables();
        SendPositionsJobScheduler sendPositionsJobScheduler = jobsProvider.getSendPositionsJobScheduler();
        sendPositionsJobScheduler.execute();
    }

    /**
     * For each host whose current user has an approved session, it sends POSITIONS_CREATE; a
     * failure on one host is logged and the loop goes on. Only the default host's result drives
     * site logic, and only in CO1 mode is the response read as a Site array.
     */
    @Override
    public void backgroundSendPositions(DeviceLocationPointType type) {
        for (String host : multiServerProvider.getAllAvailableHosts()) {
            if (userProvider.getCurrentUser(host) != null && userProvider.isSessionWithApprovedStatus(host)) {
                boolean isCO1 = ConfigHelper.isCo1(configProvider);
                RequestTransmissionHolder request = networkManager.getRequestBuilder(host)
                        .setCommand(NetCommands.POSITIONS_CREATE)
                        .setDeviceLocationPointType(type)
                        .setResponseType(isCO1 ? Site[].class : Object.class)
                        .build();
                try {
                    // Starts empty, so outside CO1 mode, or when execute returns null, the
                    // placeholder branch runs. This means a logged-in user outside CO1 always goes
                    // down the logout check.
                    Site[] site = {};
                    if (isCO1) site = (Site[]) networkManager.execute(request);
                    else networkManager.execute(request);
                    if (host.equals(multiServerProvider.getDefaultHost())) {
                        if (site != null && site.length > 0) {
                            nearestSiteReceived(site[0]);
                        } else {
                            // The id -1 marks that no nearby site was returned;
                            // nearestSiteReceived counts it like any other site.
                            nearestSiteReceived(new Site(multiServerProvider.getDefaultHost(), -1));
                        }

                    }
                } catch (StatusException e) {
                    log.toError(String.format("Error occurred while sending position create : %s", e.getMessage()));
                }
            } else {
                log.toError(String.format("Do not send position to %s", host));
            }
        }
    }

    /**
     * Binds a dialog's buttons to one site and mode. The positive button calls loginToSite or
     * logoutOfSite directly, so there is no offline fallback and no manual-logout record as in the
     * manual methods. The negative button records a cancellation, and clear does nothing.
     */
    final class LoginOutClickListener implements CustomViewDialogFragment.OnButtonListener {
        SiteLoginOutDialogFragment.Mode mode;
        Site site;

        public LoginOutClickListener(SiteLoginOutDialogFragment.Mode mode, Site site) {
            this.mode = mode;
            this.site = site;
        }

        @Override
        public void onPositiveClick() {
            String message;
            if (mode == SiteLoginOutDialogFragment.Mode.LOGIN)
                message = l10n.getStringFor(R.string.logging_on_site_part) + " %s";
            else
                message = l10n.getStringFor(R.string.logging_out_site_part) + " %s";
            // The server call runs inside ProgressTaskDialog with a localized progress text.
            // onCompleted shows a success toast and onInterrupted shows the exception message.
            new ProgressTaskDialog(String.format(message, site.getName())) {

                @Override
                protected void doInBackground() throws StatusException {
                    if (mode == SiteLoginOutDialogFragment.Mode.LOGIN) {
                        loginToSite(site);
                    } else {
                        logoutOfSite(site);
                    }
                }

                @Override
                public void onCompleted() {
                    String message;
                    if (mode == SiteLoginOutDialogFragment.Mode.LOGIN) {
                        message = l10n.getStringFor(R.string.logged_to_site_part) + " %s";
                    } else {
                        message = l10n.getStringFor(R.string.logged_out_site_part) + " %s";
                    }
                    toastProvider.showInfo(String.format(message, site.getName()));
                }

                @Override
                public void onInterrupted(StatusException statusException) {
                    toastProvider.showError(statusException.getMessage());
                }
            }.execute();
        }

        @Override
        public void onNegativeClick() {
            userCancelledByDialog();
        }

        @Override
        public void onClearClick() {

        }
    }

    /**
     * Success needs no action because the login was already recorded locally. On interruption it
     * reports the error and drops the local login.
     */
    public class OfflineSiteLoginListener implements OfflineRequestWatcher.OfflineRequestCompletedListener {

        @Override
        public void requestCompleted(Request request, Object response) {

        }

        @Override
        public void onInterrupted(Request request, StatusException exception) {
            // Negative statuses return early and keep the local login; the status note in
            // loginToSiteManually places the no-connection case in this range.
            if (exception.getStatus() < 0) {
                return;
            }
            String messageTitle = l10n.getStringFor(R.string.error_site_login_offline);
            String format = "%s \n %s";
            String message = exception.getMessage();
            // Shows the title alone when the server message is empty, and otherwise the title and
            // message on separate lines.
            if (TextUtils.isEmpty(message)) {
                toastProvider.showError(messageTitle);
            } else {
                toastProvider.showError(String.format(format, messageTitle, message));
            }
            setSiteLoggedIn(null);
        }
    }
}
