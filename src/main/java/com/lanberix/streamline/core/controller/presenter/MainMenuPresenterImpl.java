/*
 * Builds and serves the sliding navigation menu. It has a top strip of status and mode items,
 * sorted by order. It also has a bottom list with custom-object sections per server host and
 * sections for managers, general features, utilities and settings, each mostly gated by the logged
 * user's features. Rebuilds run as tasks on single-thread executors and replace whole list fields.
 * After a rebuild the attached MainMenuView is told to redraw and a MainMenuRefreshedEvent is
 * posted. Bus events and host login-error callbacks trigger those rebuilds or smaller refreshes of
 * counts, badges, connection and sync status. Clicks are dispatched by item id; exit and logout
 * first check offline sync and overtime, then post an application state event.
 */
package com.lanberix.streamline.core.controller.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessorImpl;
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProvider;
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProviderImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.comenu.COMainMenuFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardFragment;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.COServerPair;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.notification.CONotificationsHelper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.ConnectionAnalyzer;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.InventoryOldProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.AppShortcutHelper;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.events.ApplicationStateEvent;
import com.lanberix.streamline.events.CONotificationEvent;
import com.lanberix.streamline.events.CONotificationsNotifiedEvent;
import com.lanberix.streamline.events.CustomObjectListChanged;
import com.lanberix.streamline.events.CustomObjectNameChanged;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.events.LoggedInToSiteEvent;
import com.lanberix.streamline.events.MainMenuRefreshedEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.events.ResourcesSyncStatusUpdatedEvent;
import com.lanberix.streamline.events.ScreenNotificationEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.navigation.OnPageEventListener;
import com.lanberix.streamline.net.ConnectionAnalyzerImpl;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.entity.Connection;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.SiteStatusDialog;
import com.lanberix.streamline.ui.dialog.SupportDialogFragment;
import com.lanberix.streamline.ui.fragments.ChatRoomsFragment;
import com.lanberix.streamline.ui.fragments.ConnectionCheckerFragment;
import com.lanberix.streamline.ui.fragments.EquipmentFragment;
import com.lanberix.streamline.ui.fragments.HelpFragment;
import com.lanberix.streamline.ui.fragments.InfoFragment;
import com.lanberix.streamline.ui.fragments.InventoryOldObjectFragment;
import com.lanberix.streamline.ui.fragments.KnowledgeDBFragment;
import com.lanberix.streamline.ui.fragments.MngPresenceListFragment;
import com.lanberix.streamline.ui.fragments.MngRecentActivitiesFragment;
import com.lanberix.streamline.ui.fragments.MngSchedulerFragment;
import com.lanberix.streamline.ui.fragments.NotificationPanelFragment;
import com.lanberix.streamline.ui.fragments.RFMeasurementsFragment;
import com.lanberix.streamline.ui.fragments.SchedulerFragment;
import com.lanberix.streamline.ui.fragments.SettingsFragment;
import com.lanberix.streamline.ui.fragments.SyncResourcesStatusFragment;
import com.lanberix.streamline.ui.fragments.TicketsListFragment;
import com.lanberix.streamline.ui.fragments.ToastsLogFragment;
import com.lanberix.streamline.ui.fragments.WidgetSettingsFragment;
import com.lanberix.streamline.ui.fragments.debug.DebugModeFragment;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;
import com.lanberix.streamline.ui.fragments.notification.NotificationsFragment;
import com.lanberix.streamline.ui.fragments.tx.TXManagerFragment;
import com.lanberix.streamline.ui.widget.Switch;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.Generation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Bus events arrive in onEvent and host login-error changes in onLoginErrorsChange, and both start
 * only after listenEvents has been called. Menu state is read and replaced from several executor
 * threads and from bus callbacks. Rebuilds swap in freshly built lists rather than editing the
 * ones readers may hold.
 */
@Global
public class MainMenuPresenterImpl implements MainMenuPresenter, LanberixEventSubscriber, MultiServerProvider.EventsListener {

    private final Logger log = LoggerFactory.getLogger(MainMenuPresenterImpl.class);

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    @Dependency(type = SiteProviderImpl.class)
    protected SiteProvider siteProvider;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider multiServerProvider;

    @Dependency(type = COProviderImpl.class)
    protected COProvider coProvider;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    @Dependency(type = CustomViewProviderImpl.class)
    protected CustomResourceProvider<CustomView> viewProvider;

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    @Dependency(type = CustomPermissionProvider.class)
    protected CustomPermissionProvider permissionProvider;

    @Dependency(type = CustomPrivilegeProviderImpl.class)
    private CustomObjectPrivilegeProvider privilegeProvider;

    @Dependency
    protected NotificationManager notificationManager;

    @Dependency(type = ActivityDashboardNotificationProviderImpl.class)
    protected ActivityDashboardNotificationProvider notificationProvider;

    @Dependency(type = ModeProviderImpl.class)
    private ModeProvider modeProvider;

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = ConnectionAnalyzerImpl.class)
    private ConnectionAnalyzer connectionAnalyzer;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    @Dependency(type = SyncResourcesProviderImpl.class)
    private SyncResourcesProvider syncResourcesProvider;

    @Dependency(type = EventProviderImpl.class)
    private EventProvider eventProvider;

    /**
     * There is one single-thread pool per concern, so tasks of one kind run strictly in submission
     * order while different kinds run in parallel. rebuildMenu relies on this ordering to show the
     * CO progress placeholders before the real CO build replaces them.
     */
    private ExecutorService generalMenuTaskExecutor;
    private ExecutorService coMenuTaskExecutor;
    private ExecutorService topMenuTaskExecutor;
    private ExecutorService connectionTaskExecutor;
    private ExecutorService notificationsTaskExecutor;

    /**
     * Colour and label pairs for each connection state. They are assigned only in
     * createConnectionStatusMenuItem, and getCurrentConnection hands one of them back.
     */
    private ConnectionStatusHolder onlineConnectionStatusHolder;
    private ConnectionStatusHolder badInternetConnectionStatusHolder;
    private ConnectionStatusHolder offlineConnectionStatusHolder;

    /**
     * topMenu is a set because getTopMenu sorts a copy by each item's order value, so insertion
     * order does not matter. The other sections are lists whose display order is the order items
     * were added.
     */
    private HashSet<MainMenuListItem> topMenu;
    private List<MainMenuListItem> managerMenu;
    private List<MainMenuListItem> mainMenu;
    /**
     * There is one CO section per server slot (default, second, third). rebuildCOMenu and
     * AddCOMenuProgressTask pick the slot by comparing a host name with MultiServerProvider's
     * current hosts.
     */
    private List<MainMenuListItem> coMenuDefaultHost;
    private List<MainMenuListItem> coMenuSecondHost;
    private List<MainMenuListItem> coMenuThirdHost;
    private List<MainMenuListItem> utilitiesMenu;
    private List<MainMenuListItem> settingsMenu;

    /**
     * Points at the sync-status item currently inside topMenu so RefreshSyncStatusTask can update
     * it in place. rebuildTopMenu resets it to null before deciding whether to recreate it.
     */
    private MainMenuListItem syncStatusMenuItem;

    /**
     * Null until setMainMenuView is called. Every view call in this class is guarded, so tasks
     * still update the menu data when no view is attached.
     */
    private MainMenuView mainMenuView;

    /**
     * Both listeners are read when the shift and safety items are built. A listener set after a
     * rebuild therefore reaches the switches only on the next rebuildTopMenu.
     */
    private Switch.OnCheckedChangeByHandListener shiftCheckChangedListener;
    private Switch.OnCheckedChangeByHandListener safetyCheckChangedListener;
    /**
     * The last screen reported through onScreenOpen, kept so getSelectedMenuItem can resolve the
     * highlighted item again against menus rebuilt since then.
     */
    private Pair<Class<? extends AboveFragment>, Bundle> openedScreen;

    public MainMenuPresenterImpl() {
        // Injection runs first so every @Dependency field is set before any method or task
        // submitted later can use it.
        DependencyInjector.injectDependency(this);

        // newFixedThreadPool(1) gives each executor a single worker thread with an unbounded FIFO
        // queue, which is what makes tasks of one kind run one at a time in order.
        generalMenuTaskExecutor = Executors.newFixedThreadPool(1);
        coMenuTaskExecutor = Executors.newFixedThreadPool(1);
        topMenuTaskExecutor = Executors.newFixedThreadPool(1);
        connectionTaskExecutor = Executors.newFixedThreadPool(1);
        notificationsTaskExecutor = Executors.newFixedThreadPool(1);

        // The capacities are only sizing hints; each collection grows if more items are added.
        topMenu = new HashSet<>(6);
        managerMenu = new ArrayList<>(3);
        mainMenu = new ArrayList<>(5);
        coMenuDefaultHost = new ArrayList<>(25);
        coMenuSecondHost = new ArrayList<>(25);
        coMenuThirdHost = new ArrayList<>(25);
        utilitiesMenu = new ArrayList<>(4);
        settingsMenu = new ArrayList<>(9);
    }

    @Override
    public void listenEvents() {
        // Subscribing to these classes is what lets onEvent receive them; onEvent then dispatches
        // on the runtime type of each event.
        eventBus.listenEvent(this, ApplicationStateEvent.class);
        eventBus.listenEvent(this, ResourcesSyncStatusUpdatedEvent.class);
        eventBus.listenEvent(this, CustomObjectListChanged.class);
        eventBus.listenEvent(this, LoggedInToSiteEvent.class);
        eventBus.listenEvent(this, CustomObjectResourceDownloaded.class);
        eventBus.listenEvent(this, NetworkConnectionChangedEvent.class);
        eventBus.listenEvent(this, CONotificationEvent.class);
        eventBus.listenEvent(this, CONotificationsNotifiedEvent.class);
        eventBus.listenEvent(this, ScreenNotificationEvent.class);
        eventBus.listenEvent(this, CustomObjectNameChanged.class);

        // Registers for per-host login-error changes. These arrive in onLoginErrorsChange and
        // rebuild only that host's CO section.
        multiServerProvider.addEventsListener(this);
    }

    @Override
    public boolean hasFullyLoggedUser() {
        // A user counts as fully logged in only when present, either approved or logged in
        // offline, and not in the middle of a logout. Almost every menu builder gates on this, so
        // once a logout starts the next rebuild empties most sections.
        return userProvider.hasLoggedUser()
                && (userProvider.hasApprovedLoggedUser() || userProvider.isUserLoggedInOffline())
                && !userProvider.isLogoutInProgress();
    }

    @Override
    public UserHeaderInfo getUserHeaderInfo() {
        // Header data always comes from the default host's user. The method returns null, meaning
        // no header, when that host has no current user or the user's full name is empty.
        String server = multiServerProvider.getDefaultHost();
        User user = userProvider.getCurrentUser(server);
        if (user == null) {
            return null;
        }
        String fullName = user.getFullName();
        if (TextUtils.isEmpty(fullName)) {
            return null;
        }
        return new UserHeaderInfo(fullName, networkManager.isInternetAvailable());
    }

    @Override
    public void rebuildMenu() {
        // Three tasks go to two executors. The general rebuild runs in parallel with the CO work,
        // while the CO progress task is queued ahead of the CO rebuild on the same single thread.
        // The view therefore first shows loading placeholders and then the built sections.
        generalMenuTaskExecutor.submit(new RebuildGeneralMenuTask());
        coMenuTaskExecutor.submit(new AddCOMenuProgressTask());
        coMenuTaskExecutor.submit(new RebuildCOMenuTask());
    }

    /**
     * Rebuilds the top strip from the user's feature flags. Each item's order value, 0 to 7, fixes
     * its place once getTopMenu sorts them, regardless of the order in which they are added here.
     */
    private void rebuildTopMenu() {
        // Without a fully logged user the strip becomes empty. syncStatusMenuItem is not touched
        // on this path, but RefreshSyncStatusTask returns early for such a user anyway.
        if (!hasFullyLoggedUser()) {
            topMenu = new HashSet<>(6);
            return;
        }

        HashSet<MainMenuListItem> newMenu = new HashSet<>(6);
        // Cleared before the feature checks, so a strip built without a sync item leaves no stale
        // item for RefreshSyncStatusTask to update.
        syncStatusMenuItem = null;

        boolean showSyncStatusMenu = userProvider.isFeatureAllowed(Feature.SYNC_RESOURCES_STATUS);
        // The sync item also appears without the feature flag when the configured CO engine number
        // is above 1.
        if (showSyncStatusMenu || ConfigHelper.getCoEngine(configProvider) > 1) {
            newMenu.add(createSyncStatusMenuItem());
        }

        if (userProvider.isFeatureAllowed(Feature.ACTIVITY_DASHBOARD)) {
            MainMenuListItem menuItem = createTrackerMenuItem();
            newMenu.add(menuItem);
        }

        if (userProvider.isFeatureAllowed(Feature.SITE_LOGIN)) {
            MainMenuListItem menuItem = createSiteMenuItem();
            newMenu.add(menuItem);
        }

        if (userProvider.isFeatureAllowed(Feature.SHIFT)) {
            MainMenuListItem menuItem = createShiftMenuItem();
            newMenu.add(menuItem);
        }

        // When safety is not allowed, safety mode is switched off as a side effect of the rebuild.
        // This way it never stays enabled for a user whose strip has no safety switch.
        boolean featureSafetyAllowed = userProvider.isFeatureAllowed(Feature.SAFETY);
        if (!featureSafetyAllowed) {
            modeProvider.setSafetyEnabled(false);
        }

        if (featureSafetyAllowed) {
            MainMenuListItem menuItem = createSafetyMenuItem();
            newMenu.add(menuItem);
        }

        // The nearby-activities item needs both its own feature and the custom-objects feature.
        if (userProvider.isFeatureAllowed(Feature.NEARBY_JOB) && userProvider.isFeatureAllowed(Feature.CUSTOM_OBJECTS)) {
            MainMenuListItem menuItem = createNearByActivitiesMenuItem();
            newMenu.add(menuItem);
        }

        // The notifications bell is added for every fully logged user, whatever the feature flags
        // say.
        MainMenuListItem menuItem = createNotificationsMenuItem();
        newMenu.add(menuItem);

        // A new set is swapped in instead of editing topMenu, so a reader holding the previous set
        // never sees a half-built one.
        topMenu = newMenu;
    }

    /**
     * Builds the sync item and stores it in syncStatusMenuItem as a side effect, which is how
     * RefreshSyncStatusTask finds it later. Like the other built-in items, its drawable id serves
     * as both item id and click dispatch key.
     */
    private MainMenuListItem createSyncStatusMenuItem() {
        syncStatusMenuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_sync_status)
                        .withOrder(0)
                        .withTitle(l10n.getStringFor(R.string.server_sync))
                        .withIconLeft(R.drawable.ic_sliding_sync_status)
                        .withIconFaName("rotate")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_grey))
                        .withSpinOnOpen(true)
                        .withFragment(SyncResourcesStatusFragment.class)
                        .withFeature(Feature.SYNC_RESOURCES_STATUS)
                        .build();
        return syncStatusMenuItem;
    }

    /**
     * Builds the three connection holders from colour resources and localized strings, then labels
     * the item with the holder for the current connection state. getCurrentConnection can only
     * return these holders after this method has run.
     */
    private MainMenuListItem createConnectionStatusMenuItem() {
        Context context = DependencyInjector.getInstance(Context.class);
        Resources res = context.getResources();
        int color = res.getColor(R.color.status_online);
        String str = l10n.getStringFor(R.string.online_upper_case);
        onlineConnectionStatusHolder = new ConnectionStatusHolder(color, str);
        color = res.getColor(R.color.status_bad_internet);
        str = l10n.getStringFor(R.string.bad_internet_upper_case);
        badInternetConnectionStatusHolder = new ConnectionStatusHolder(color, str);
        color = res.getColor(R.color.status_offline);
        str = l10n.getStringFor(R.string.offline_upper_case);
        offlineConnectionStatusHolder = new ConnectionStatusHolder(color, str);

        Connection connection = connectionAnalyzer.getCurrentConnection();
        ConnectionStatusHolder statusHolder = getCurrentConnection(connection);
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_conenction_status)
                        .withOrder(1)
                        .withTitle(l10n.getStringFor(R.string.connection))
                        .withIconLeft(R.drawable.ic_sliding_conenction_status)
                        .withTextRight(statusHolder.text)
                        .withTextRightColor(statusHolder.color)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createTrackerMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_activity_dashboard)
                        .withOrder(2)
                        .withTitle(l10n.getStringFor(R.string.activity_dashboard))
                        .withIconLeft(R.drawable.ic_sliding_activity_dashboard)
                        .withIconFaName("gauge-high")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_blue))
                        .withFragment(ActivityDashboardFragment.class)
                        .build();
        return menuItem;
    }

    /**
     * When logged to a site, the title is the localized 'you logged to site' part plus the site
     * name. Otherwise it is the plain site-login label. LoggedInToSiteEvent triggers a top
     * rebuild, so this title follows the site state.
     */
    private MainMenuListItem createSiteMenuItem() {
        String title = l10n.getStringFor(R.string.site_login);
        if (siteProvider.isLoggedToSite()) {
            String strTemplate = l10n.getStringFor(R.string.you_logged_to_site_part) + " %s";
            title = String.format(strTemplate, siteProvider.getLoggedSite().getName());
        }

        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_site_login)
                        .withOrder(3)
                        .withTitle(title)
                        .withIconLeft(R.drawable.ic_sliding_site_login)
                        .withIconFaName("location-dot")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_teal))
                        .build();
        return menuItem;
    }

    /**
     * The switch starts from the current shift state and takes whatever listener
     * setShiftCheckChangedListener stored at build time. RefreshShiftModeItemTask later updates
     * only its checked state.
     */
    private MainMenuListItem createShiftMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_shift)
                        .withOrder(4)
                        .withTitle(l10n.getStringFor(R.string.shift))
                        .withSwitch(modeProvider.isOnShift(), shiftCheckChangedListener)
                        .withIconLeft(R.drawable.ic_sliding_shift)
                        .withIconFaName("clock")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_violet))
                        .build();
        return menuItem;
    }

    /**
     * Same pattern as the shift item: the switch starts from the current safety mode and uses the
     * safety listener stored at build time.
     */
    private MainMenuListItem createSafetyMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_safety)
                        .withOrder(5)
                        .withTitle(l10n.getStringFor(R.string.safety))
                        .withSwitch(modeProvider.isSafetyEnabled(), safetyCheckChangedListener)
                        .withIconLeft(R.drawable.ic_sliding_safety)
                        .withIconFaName("shield-halved")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_coral))
                        .build();

        return menuItem;
    }

    /**
     * Titled with the notification panel label and pointing at NotificationPanelFragment. Clicks
     * on its id, however, go through onNearbyActivitiesMenuClick, which first checks for nearby
     * jobs.
     */
    private MainMenuListItem createNearByActivitiesMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_nearby_activities)
                        .withOrder(6)
                        .withTitle(l10n.getStringFor(R.string.notification_panel))
                        .withIconLeft(R.drawable.ic_sliding_nearby_activities)
                        .withIconFaName("map-location-dot")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_green))
                        .withFragment(NotificationPanelFragment.class)
                        .build();
        return menuItem;
    }

    /**
     * The unread count is a long narrowed to int for the badge. RefreshNotificationsItemTask later
     * updates this same item's count in place.
     */
    private MainMenuListItem createNotificationsMenuItem() {
        long count = notificationProvider.getUnreadCount();
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_bell)
                        .withOrder(7)
                        .withTitle(l10n.getStringFor(R.string.notification_menu_label))
                        .withIconLeft(R.drawable.ic_bell)
                        .withIconFaName("bell")
                        .withSpinOnOpen(true)
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_orange))
                        .withCount(Long.valueOf(count).intValue())
                        .withFragment(NotificationsFragment.class)
                        .build();
        return menuItem;
    }

    /**
     * Maps a connection state to its holder. OFFLINE and any state not listed fall back to the
     * offline holder.
     */
    private ConnectionStatusHolder getCurrentConnection(Connection connection) {
        switch (connection) {
            case ONLINE:
                return onlineConnectionStatusHolder;
            case BAD_INTERNET:
                return badInternetConnectionStatusHolder;
            case OFFLINE:
            default:
                return offlineConnectionStatusHolder;
        }
    }

    //==========================================================================

    private void rebuildBottomGeneralMenu() {
        // The four bottom sections are rebuilt one after another on the general executor. The CO
        // sections are built separately on the CO executor.
        rebuildManagerMenu();
        rebuildMainMenu();
        rebuildUtilitiesMenu();
        rebuildSettingsMenu();
    }

    /**
     * The manager section is all or nothing. It is filled only when the user is fully logged in
     * and has all three manager features.
     */
    private void rebuildManagerMenu() {
        List<MainMenuListItem> newMenu = new ArrayList<>(3);

        boolean schedulerAllowed = userProvider.isFeatureAllowed(Feature.MNG_SCHEDULER);
        boolean presenceListAllowed = userProvider.isFeatureAllowed(Feature.MNG_PRESENCE_LIST);
        boolean recentActivitiesAllowed = userProvider.isFeatureAllowed(Feature.MNG_RECENT_ACTIVITIES);

        // For example, with scheduler and presence list allowed but recent activities denied, the
        // manager section is empty rather than holding two items.
        boolean hasManagersFeatures = hasFullyLoggedUser() && schedulerAllowed
                && presenceListAllowed && recentActivitiesAllowed;
        if (!hasManagersFeatures) {
            managerMenu = newMenu;
            return;
        }

        MainMenuListItem menuItem = createManagerSchedulerMenuItem();
        newMenu.add(menuItem);

        menuItem = createPresentListMenuItem();
        newMenu.add(menuItem);

        menuItem = createRecentActivitiesMenuItem();
        newMenu.add(menuItem);
        managerMenu = newMenu;
    }

    private MainMenuListItem createManagerSchedulerMenuItem() {
        MainMenuListItem menuItem = new MainMenuListItem.Builder()
                .withId(R.drawable.ic_sliding_mgr_scheduler)
                .withTitle(l10n.getStringFor(R.string.scheduler))
                .withIconLeft(R.drawable.ic_sliding_mgr_scheduler)
                .withIconFaName("calendar-days")
                .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_blue))
                .withFragment(MngSchedulerFragment.class)
                .withFeature(Feature.MNG_SCHEDULER)
                .build();
        return menuItem;
    }

    private MainMenuListItem createPresentListMenuItem() {
        MainMenuListItem menuItem = new MainMenuListItem.Builder()
                .withId(R.drawable.ic_sliding_presence_list)
                .withTitle(l10n.getStringFor(R.string.presence_list))
                .withIconLeft(R.drawable.ic_sliding_presence_list)
                .withIconFaName("users")
                .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_teal))
                .withFragment(MngPresenceListFragment.class)
                .withFeature(Feature.MNG_PRESENCE_LIST)
                .build();
        return menuItem;
    }

    private MainMenuListItem createRecentActivitiesMenuItem() {
        MainMenuListItem menuItem = new MainMenuListItem.Builder()
                .withId(R.drawable.ic_sliding_recent_activities)
                .withTitle(l10n.getStringFor(R.string.recent_activities))
                .withIconLeft(R.drawable.ic_sliding_recent_activities)
                .withIconFaName("clock-rotate-left")
                .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_violet))
                .withFragment(MngRecentActivitiesFragment.class)
                .withFeature(Feature.MNG_RECENT_ACTIVITIES)
                .build();
        return menuItem;
    }

    /**
     * Each item here records the fragment it opens. findItemByFragment later finds items by that
     * class to attach notification counts.
     */
    private void rebuildMainMenu() {
        List<MainMenuListItem> newMenu = new ArrayList<>(5);

        if (!hasFullyLoggedUser()) {
            mainMenu = newMenu;
            return;
        }

        if (userProvider.isFeatureAllowed(Feature.CUSTOM_OBJECTS)) {
            // With co_icons_view on, custom objects appear here as one CO main menu entry and
            // getBottomMenu leaves out the per-host CO sections. With it off, it is the other way
            // round.
            boolean showOnMain = configProvider.getBoolBy("co_icons_view");
            if (showOnMain) {
                MainMenuListItem menuItem = createCOMainMenuItem();
                newMenu.add(menuItem);
            }
        }

        if (userProvider.isFeatureAllowed(Feature.SCHEDULER)) {
            MainMenuListItem menuItem = createSchedulerMenuItem();
            newMenu.add(menuItem);
        }
        if (userProvider.isFeatureAllowed(Feature.CHAT)) {
            MainMenuListItem menuItem = createChatMenuItem();
            newMenu.add(menuItem);
        }
        if (userProvider.isFeatureAllowed(Feature.TROUBLE_TICKETS)) {
            MainMenuListItem menuItem = createTicketsMenuItem();
            newMenu.add(menuItem);
        }
        if (userProvider.isFeatureAllowed(Feature.INVENTORY)) {
            MainMenuListItem menuItem = createInventoryMenuItem();
            newMenu.add(menuItem);
        }
        mainMenu = newMenu;
    }

    private MainMenuListItem createCOMainMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_co_main_menu)
                        .withTitle(l10n.getStringFor(R.string.main_menu))
                        .withIconLeft(R.drawable.ic_sliding_co_main_menu)
                        .withIconFaName("list")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_violet))
                        .withFragment(COMainMenuFragment.class)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createSchedulerMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_scheduler)
                        .withTitle(l10n.getStringFor(R.string.scheduler))
                        .withIconLeft(R.drawable.ic_sliding_scheduler)
                        .withIconFaName("calendar")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_blue))
                        .withFragment(SchedulerFragment.class)
                        .withFeature(Feature.SCHEDULER)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createChatMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_chat)
                        .withTitle(l10n.getStringFor(R.string.chats))
                        .withIconLeft(R.drawable.ic_sliding_chat)
                        .withIconFaName("comment")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_teal))
                        .withFragment(ChatRoomsFragment.class)
                        .withFeature(Feature.CHAT)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createTicketsMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_tickets)
                        .withTitle(l10n.getStringFor(R.string.fragment_tickets))
                        .withIconLeft(R.drawable.ic_sliding_tickets)
                        .withIconFaName("ticket")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_coral))
                        .withFragment(TicketsListFragment.class)
                        .withFeature(Feature.TROUBLE_TICKETS)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createInventoryMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_inventory)
                        .withTitle(l10n.getStringFor(R.string.inventory))
                        .withIconLeft(R.drawable.ic_sliding_inventory)
                        .withIconFaName("box")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_orange))
                        .withFragment(InventoryOldObjectFragment.class)
                        .withFeature(Feature.INVENTORY)
                        .build();
        return menuItem;
    }

    //==========================================================================

    private void rebuildCOMenu(String server) {
        // Rebuilds one host's CO section and stores it in the slot whose host name equals server.
        // A server matching none of the three current hosts has its list built and then dropped.
        // The method returns early, after clearing every CO section, when custom objects are no
        // longer allowed.
        if (checkCOMenuForbidden()) {
            return;
        }
        List<MainMenuListItem> newMenu = makeCOMenu(server);

        if (server.equals(multiServerProvider.getDefaultHost())) {
            coMenuDefaultHost = newMenu;
        } else if (server.equals(multiServerProvider.getSecondHost())) {
            coMenuSecondHost = newMenu;
        } else if (server.equals(multiServerProvider.getThirdHost())) {
            coMenuThirdHost = newMenu;
        }

        // Checked again after the build because login state or the feature can change while it
        // runs. Only the side effect matters here: all CO sections are cleared when the feature
        // has become forbidden.
        checkCOMenuForbidden();
    }

    /**
     * Turns a host's local CO list into menu items. A failed host login gives a single error item.
     * An empty list, or no synced view yet, gives a single progress item. Otherwise there is one
     * item per CO that is neither hidden nor denied by access permission.
     */
    private List<MainMenuListItem> makeCOMenu(String server) {
        if (checkCOMenuForbidden()) {
            return Collections.emptyList();
        }

        // A stored login error takes precedence over any local data. The item shows the host's
        // display name, upper-cased, as its caption. Its title is the exception message, or the
        // generic login-failed text when that message is empty.
        Exception exception = multiServerProvider.getLoginError(server);
        if (exception != null) {
            log.toTrace(String.format("CO menu: login with error, add error item for %s", server));
            MainMenuListItem menuItem = new MainMenuListItem();
            menuItem.withMainView = true;
            menuItem.caption = multiServerProvider.getDisplayName(server).toUpperCase();
            menuItem.title = TextUtils.isEmpty(exception.getMessage()) ? l10n.getStringFor(R.string.login_failed) : exception.getMessage();
            List<MainMenuListItem> result = new ArrayList<>(1);
            result.add(menuItem);
            return result;
        }

        String defaultHost = multiServerProvider.getDefaultHost();

        List<CustomObject> coList = coProvider.getLocalCOList(server);
        if (coList.isEmpty()) {
            log.toTrace(String.format("CO menu: list is empty, add progress for %s", server));
            List<MainMenuListItem> result = new ArrayList<>(1);
            addCOInProgressItem(result, defaultHost, server);
            return result;
        }

        // viewsNotSynchronized is true only if every CO's view was never synced, so a single
        // synced view is enough to build the real menu.
        boolean viewsNotSynchronized = viewsNotSynchronized(server, coList);
        if (viewsNotSynchronized) {
            log.toTrace(String.format("CO menu: views not synchronized yet, add progress for %s", server));
            List<MainMenuListItem> result = new ArrayList<>(1);
            addCOInProgressItem(result, defaultHost, server);
            return result;
        }

        List<MainMenuListItem> newMenu = new ArrayList<>(15);
        // One lightweight JS environment is reused for the whole loop; only the privilege level is
        // swapped per CO before the hidden and permission checks run against it. Each exit from
        // the loop releases it.
        JSEnvironment environment = JSEnvironmentHelper.makeTinyEnvironment(server);
        for (CustomObject customObject : coList) {
            // Rechecked for each CO so that a logout or a lost feature during a long build stops
            // at the next CO instead of finishing a menu that would be discarded.
            if (checkCOMenuForbidden()) {
                environment.release();
                return Collections.emptyList();
            }

            PrivilegeLevel privilege = privilegeProvider.getPrivilegeForCO(server, customObject.getId());
            JSEnvironmentHelper.setCurrentUserPrivilegeLevel(environment, privilege);
            if (coProvider.isCOHidden(customObject, environment, server)) {
                continue;
            }

            if (!isCOHasAccessPermission(environment, server, customObject)) {
                log.toTrace(String.format("Co is hidden by access permission: %s, host: %s", customObject.getAlias(), server));
                continue;
            }

            MainMenuListItem menuItem = createCOMenuItem(server, customObject);
            newMenu.add(menuItem);
        }

        environment.release();

        // If every CO was filtered out and the views still report never synced, a progress item is
        // shown instead of an empty section.
        if (newMenu.isEmpty() && viewsNotSynchronized(server, coList)) {
            addCOInProgressItem(newMenu, defaultHost, server);
        }

        return newMenu;
    }

    /**
     * Placeholder item with captionProgress set. filter keeps such items on every search, and
     * addOnlyCOItems and hasCOMenu skip or discount them. The default host is captioned with the
     * generic custom-objects label and other hosts with their display names, both upper-cased.
     */
    private void addCOInProgressItem(List<MainMenuListItem> newMenu, String defaultHost, String server) {
        MainMenuListItem menuItem = new MainMenuListItem();
        menuItem.captionProgress = true;
        menuItem.withMainView = false;
        if (server.equals(defaultHost)) {
            menuItem.caption = l10n.getStringFor(R.string.custom_objects).toUpperCase();
        } else {
            menuItem.caption = multiServerProvider.getDisplayName(server).toUpperCase();
        }
        newMenu.add(menuItem);
    }

    /**
     * Returns true when no CO in the list has a synced view. An empty list also gives true,
     * because the loop never finds a synced one.
     */
    private boolean viewsNotSynchronized(String server, List<CustomObject> coList) {
        for (CustomObject customObject : coList) {
            if (!viewProvider.resourceWasNeverSynchronized(server, customObject.getId())) {
                return false;
            }
        }
        return true;
    }

    private boolean isCOHasAccessPermission(JSEnvironment environment, String server, CustomObject customObject) {
        return permissionProvider.hasAccessPermission(environment, server, customObject);
    }

    /**
     * The single CO gate: forbidden when the user is not fully logged in or custom objects are not
     * allowed. As a side effect it empties all three CO sections in place, which hides stale CO
     * entries wherever the gate is checked.
     */
    private boolean checkCOMenuForbidden() {
        boolean allowed = userProvider.isFeatureAllowed(Feature.CUSTOM_OBJECTS);
        boolean forbidden = !hasFullyLoggedUser() || !allowed;
        if (forbidden) {
            coMenuDefaultHost.clear();
            coMenuSecondHost.clear();
            coMenuThirdHost.clear();
        }
        return forbidden;
    }

    /**
     * Builds a CO entry whose id is the CO id and whose server is the host. A stored icon file
     * becomes the large icon only when it exists in storage. The placeholder left icon, the
     * keyword-chosen icon and colour, and the favourite star are always set.
     */
    private MainMenuListItem createCOMenuItem(String server, CustomObject customObject) {
        MainMenuListItem.Builder builder = new MainMenuListItem.Builder();

        builder.withId(customObject.getId());
        builder.withServer(server);
        builder.withTitle(customObject.getPlural());

        String iconFileName = customObject.getIconFileName();
        if (!TextUtils.isEmpty(iconFileName) && storageManager.isFileExist(iconFileName)) {
            builder.withIconLarge(storageManager.getFile(iconFileName));
        }
        builder.withIconLeft(R.drawable.co_temp);

        String[] pair = pickFaIconAndColorForCO(
                customObject.getPlural(), customObject.getSingular(),
                customObject.getName(), customObject.getAlias());
        builder.withIconFaName(pair[0]);
        // The picked colour is a six-digit hex string without '#', so the prefix is added here
        // before Color.parseColor.
        builder.withIconBgColor(Color.parseColor("#" + pair[1]));

        builder.withShowStar(true);

        MainMenuListItem build = builder.build();
        // The favourite flag is read from the persisted set after the build, so every rebuild
        // reflects the stored favourites.
        build.isFavorite = isCOFavorite(server, customObject.getId());
        return build;
    }

    /**
     * Favourites are stored as 'server:coId' strings in one string set; for example, CO 42 on host
     * 'alpha' is stored as 'alpha:42'. A missing set means no favourites.
     */
    private boolean isCOFavorite(String server, int coId) {
        Set<String> favorites = configProvider.getStringSetBy("co_favorites", true);
        return favorites != null && favorites.contains(server + ":" + coId);
    }

    /**
     * Flips one CO's membership in a copy of the favourites set and writes the whole set back. It
     * then mirrors the change into the in-memory CO items, refreshes the app shortcuts from all
     * current favourites, and redraws the bottom menu. The copy keeps the set returned by the
     * config provider unedited.
     */
    @Override
    public void toggleFavorite(MainMenuListItem item) {
        String key = item.server + ":" + item.id;
        Set<String> favorites = configProvider.getStringSetBy("co_favorites", true);
        Set<String> updated = favorites != null ? new HashSet<>(favorites) : new HashSet<>();
        boolean nowFavorite;
        if (updated.contains(key)) {
            updated.remove(key);
            nowFavorite = false;
        } else {
            updated.add(key);
            nowFavorite = true;
        }
        configProvider.putStringSet("co_favorites", updated, true);
        updateFavoriteInCOMenus(item.id, item.server, nowFavorite);
        AppShortcutHelper.updateShortcuts(DependencyInjector.getInstance(Context.class), getAllCOFavorites());
        if (mainMenuView != null) mainMenuView.rebuildBottomMenu();
    }

    /**
     * Collects favourite items from all three host sections in slot order; the app shortcuts are
     * built from this list.
     */
    private List<MainMenuListItem> getAllCOFavorites() {
        List<MainMenuListItem> all = new ArrayList<>();
        for (MainMenuListItem item : coMenuDefaultHost) if (item.isFavorite) all.add(item);
        for (MainMenuListItem item : coMenuSecondHost) if (item.isFavorite) all.add(item);
        for (MainMenuListItem item : coMenuThirdHost) if (item.isFavorite) all.add(item);
        return all;
    }

    private void updateFavoriteInCOMenus(int id, String server, boolean isFavorite) {
        updateFavoriteInMenuList(coMenuDefaultHost, id, server, isFavorite);
        updateFavoriteInMenuList(coMenuSecondHost, id, server, isFavorite);
        updateFavoriteInMenuList(coMenuThirdHost, id, server, isFavorite);
    }

    /**
     * Only the first item with the same id and server is updated in each list.
     */
    private void updateFavoriteInMenuList(List<MainMenuListItem> menu, int id, String server, boolean isFavorite) {
        for (MainMenuListItem item : menu) {
            if (item.id == id && server.equals(item.server)) {
                item.isFavorite = isFavorite;
                return;
            }
        }
    }

    //==========================================================================

    private void rebuildUtilitiesMenu() {
        // Utilities follow the main section's pattern: empty without a fully logged user,
        // otherwise one item per allowed feature in a fixed order.
        List<MainMenuListItem> newMenu = new ArrayList<>(4);

        if (!hasFullyLoggedUser()) {
            utilitiesMenu = newMenu;
            return;
        }

        if (userProvider.isFeatureAllowed(Feature.TX)) {
            MainMenuListItem menuItem = createTXManagerMenuItem();
            newMenu.add(menuItem);
        }

        if (userProvider.isFeatureAllowed(Feature.EQUIPMENT)) {
            MainMenuListItem menuItem = createEquipmentMenuItem();
            newMenu.add(menuItem);
        }

        if (userProvider.isFeatureAllowed(Feature.RF)) {
            MainMenuListItem menuItem = createMeasurementsMenuItem();
            newMenu.add(menuItem);
        }

        if (userProvider.isFeatureAllowed(Feature.KNOWLEDGE_DB)) {
            MainMenuListItem menuItem = createKnowledgeMenuItem();
            newMenu.add(menuItem);
        }
        utilitiesMenu = newMenu;
    }

    private MainMenuListItem createTXManagerMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_tx)
                        .withTitle(l10n.getStringFor(R.string.tx_manager))
                        .withIconLeft(R.drawable.ic_sliding_tx)
                        .withIconFaName("up-down")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_green))
                        .withFragment(TXManagerFragment.class)
                        .withFeature(Feature.TX)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createEquipmentMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_equipment)
                        .withTitle(l10n.getStringFor(R.string.equipment))
                        .withIconLeft(R.drawable.ic_sliding_equipment)
                        .withIconFaName("screwdriver-wrench")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_orange))
                        .withFragment(EquipmentFragment.class)
                        .withFeature(Feature.EQUIPMENT)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createMeasurementsMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_rf)
                        .withTitle(l10n.getStringFor(R.string.rf_measurements))
                        .withIconLeft(R.drawable.ic_sliding_rf)
                        .withIconFaName("signal")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_blue))
                        .withFragment(RFMeasurementsFragment.class)
                        .withFeature(Feature.RF)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createKnowledgeMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_kdb)
                        .withTitle(l10n.getStringFor(R.string.knowledge_database))
                        .withIconLeft(R.drawable.ic_sliding_kdb)
                        .withIconFaName("book")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_violet))
                        .withFragment(KnowledgeDBFragment.class)
                        .withFeature(Feature.KNOWLEDGE_DB)
                        .build();
        return menuItem;
    }

    //==========================================================================

    private void rebuildSettingsMenu() {
        // Settings are built for both login states. Logged out, they hold Login, optional Info,
        // Settings, Connection checker and Exit. Fully logged in, they hold optional Info, Toasts
        // log, Debug mode, Support and Help around Settings, then Logout and Exit. Settings and
        // Exit are always added, so this section is never empty.
        List<MainMenuListItem> newMenu = new ArrayList<>(9);
        boolean hasLoggedUser = hasFullyLoggedUser();

        if (!hasLoggedUser) {
            MainMenuListItem menuItem = createLoginMenuItem();
            newMenu.add(menuItem);
        }
        if (userProvider.isFeatureAllowed(Feature.INFO)) {
            MainMenuListItem menuItem = createInfoMenuItem();
            newMenu.add(menuItem);
        }
        if (hasLoggedUser && userProvider.isFeatureAllowed(Feature.TOASTS_LOG)) {
            MainMenuListItem menuItem = createToastsMenuItem();
            newMenu.add(menuItem);
        }
        if (hasLoggedUser && ConfigHelper.isDebugModeTurnedOn()) {
            MainMenuListItem menuItem = createDebugModeMenuItem();
            newMenu.add(menuItem);
        }
        MainMenuListItem menuItem = createSettingsMenuItem();
        newMenu.add(menuItem);

        boolean supportAllowed = hasLoggedUser && userProvider.isFeatureAllowed(Feature.SUPPORT);
        if (supportAllowed) {
            menuItem = createSupportMenuItem();
            newMenu.add(menuItem);
        }
        if (!hasLoggedUser) {
            menuItem = createConnectionCheckerMenuItem();
            newMenu.add(menuItem);
        }
        if (hasLoggedUser && userProvider.isFeatureAllowed(Feature.HELP)) {
            menuItem = createHelpMenuItem();
            newMenu.add(menuItem);
        }
        if (hasLoggedUser) {
            menuItem = createLogoutMenuItem();
            newMenu.add(menuItem);
        }
        menuItem = createExitMenuItem();
        newMenu.add(menuItem);
        settingsMenu = newMenu;
    }

    private MainMenuListItem createLoginMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_login)
                        .withTitle(l10n.getStringFor(R.string.login))
                        .withIconLeft(R.drawable.ic_sliding_login)
                        .withIconFaName("right-to-bracket")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_green))
                        .withFragment(LoginFragment.class)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createInfoMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_info)
                        .withTitle(l10n.getStringFor(R.string.info))
                        .withIconLeft(R.drawable.ic_sliding_info)
                        .withIconFaName("info")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_blue))
                        .withFeature(Feature.INFO)
                        .withFragment(InfoFragment.class)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createToastsMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_toast_log)
                        .withTitle(l10n.getStringFor(R.string.toasts_log))
                        .withIconLeft(R.drawable.ic_sliding_toast_log)
                        .withIconFaName("scroll")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_violet))
                        .withFeature(Feature.TOASTS_LOG)
                        .withFragment(ToastsLogFragment.class)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createSettingsMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_settings)
                        .withTitle(l10n.getStringFor(R.string.settings))
                        .withIconLeft(R.drawable.ic_sliding_settings)
                        .withIconFaName("gear")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_grey))
                        .withFeature(Feature.OTHERS)
                        .withFragment(SettingsFragment.class)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createSupportMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_support)
                        .withTitle(l10n.getStringFor(R.string.support))
                        .withIconLeft(R.drawable.ic_sliding_support)
                        .withIconFaName("headset")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_teal))
                        .build();
        return menuItem;
    }


    private MainMenuListItem createConnectionCheckerMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_connection_checker)
                        .withTitle(l10n.getStringFor(R.string.connection_checker))
                        .withIconLeft(R.drawable.ic_sliding_connection_checker)
                        .withIconFaName("plug")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_green))
                        .withFragment(ConnectionCheckerFragment.class)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createHelpMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_help)
                        .withTitle(l10n.getStringFor(R.string.help))
                        .withIconLeft(R.drawable.ic_sliding_help)
                        .withIconFaName("circle-question")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_blue))
                        .withFeature(Feature.HELP)
                        .withFragment(HelpFragment.class)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createDebugModeMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_bug)
                        .withTitle(l10n.getStringFor(R.string.debug_mode))
                        .withIconLeft(R.drawable.ic_bug)
                        .withIconFaName("bug")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_coral))
                        .withFragment(DebugModeFragment.class)
                        .build();
        return menuItem;
    }

    private MainMenuListItem createLogoutMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_logout)
                        .withTitle(l10n.getStringFor(R.string.logout))
                        .withIconLeft(R.drawable.ic_sliding_logout)
                        .withIconFaName("arrow-right-from-bracket")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_orange))
                        .build();
        return menuItem;
    }

    private MainMenuListItem createExitMenuItem() {
        MainMenuListItem menuItem =
                new MainMenuListItem.Builder()
                        .withId(R.drawable.ic_sliding_exit)
                        .withTitle(l10n.getStringFor(R.string.exit))
                        .withIconLeft(R.drawable.ic_sliding_exit)
                        .withIconFaName("door-open")
                        .withIconBgColor(DependencyInjector.getInstance(Context.class).getColor(R.color.menu_icon_bg_grey))
                        .build();
        return menuItem;
    }

    /**
     * Chooses an icon name and hex colour for a CO from keywords in its names. Plural, singular
     * and name are joined with spaces, lower-cased and searched first. The alias, with underscores
     * and hyphens turned into spaces, is searched only when that finds nothing, and a default card
     * icon is used when neither matches.
     */
    private static String[] pickFaIconAndColorForCO(String plural, String singular, String name, String alias) {
        StringBuilder modelNameBuilder = new StringBuilder();
        modelNameBuilder.append(plural != null ? plural : "");
        modelNameBuilder.append(" ");
        modelNameBuilder.append(singular != null ? singular : "");
        modelNameBuilder.append(" ");
        modelNameBuilder.append(name != null ? name : "");
        // The separating spaces are always appended, so this text is never empty even when all
        // three names are null, and the first search always runs.
        String modelName = modelNameBuilder.toString().toLowerCase();
        String aliasName = "";
        if (alias != null) {
            aliasName = alias.replace("_", " ").replace("-", " ").toLowerCase();
        }

        // Row i of keywords maps to row i of result, so the two tables must keep the same length
        // and the same order.
        String[][] keywords = {
                {"map", "address", "gps"},
                {"reference", "link"},
                {"find"},
                {"draw"},
                {"attachment"},
                {"work order"},
                {"job", "task", "checklist", "check list"},
                {"client", "customer", "person", "user", "owner"},
                {"contact"},
                {"employee", "worker", "staff", "technician"},
                {"site", "location", "place", "venue"},
                {"building", "facility", "branch"},
                {"area", "zone", "geo", "region"},
                {"asset", "equipment", "machine", "device"},
                {"vehicle", "truck", "car", "fleet"},
                {"material", "part", "stock", "supply", "warehouse"},
                {"invoice", "bill", "payment", "price", "cost", "budget"},
                {"contract", "agreement"},
                {"report"},
                {"form", "document"},
                {"inspection", "survey", "audit", "assessment"},
                {"incident", "issue", "fault", "defect", "complaint", "alarm"},
                {"event", "appointment", "meeting", "booking", "time", "schedule", "calendar"},
                {"project"},
                {"note", "comment"},
                {"measurement", "reading", "meter"},
                {"product", "article", "type", "category", "class"},
                {"translation", "language"},
                {"filter"},
                {"photo", "image", "picture"},
                {"work", "service", "order", "repair", "request", "ticket", "fix"}
        };

        // The first column is the icon name passed to withIconFaName; the second is the colour as
        // hex digits without '#'.
        String[][] result = {
                {"location-dot", "0FA8C4"},         // 0  map, address, gps
                {"link", "2D7DD2"},                  // 1  reference, link
                {"magnifying-glass", "2D7DD2"},      // 2  find
                {"pencil", "2D7DD2"},                // 3  draw
                {"paperclip", "2D7DD2"},             // 4  attachment
                {"screwdriver-wrench", "E05C2A"},    // 5  work order (exact, first)
                {"list-check", "1BAF7C"},            // 6  job, task, checklist
                {"user-tie", "7B61D6"},              // 7  client, customer, person
                {"address-book", "7B61D6"},          // 8  contact
                {"hard-hat", "1BAF7C"},              // 9  employee, worker
                {"location-dot", "0FA8C4"},          // 10 site, location, place
                {"building", "2D7DD2"},              // 11 building, facility
                {"map-location-dot", "0FA8C4"},      // 12 area, geo, region
                {"gears", "7B61D6"},                 // 13 asset, equipment
                {"truck", "3A97A0"},                 // 14 vehicle, truck
                {"boxes-stacked", "C9942A"},         // 15 material, part, stock
                {"file-invoice", "2BAF6A"},          // 16 invoice, bill, payment
                {"file-contract", "2BAF6A"},         // 17 contract, agreement
                {"chart-bar", "2D7DD2"},             // 18 report
                {"file-lines", "2D7DD2"},            // 19 form, document
                {"clipboard-check", "1BAF7C"},       // 20 inspection, survey, audit
                {"triangle-exclamation", "E8780A"},  // 21 incident, issue, fault
                {"calendar-check", "7B61D6"},        // 22 event, appointment, schedule
                {"diagram-project", "2D7DD2"},       // 23 project
                {"note-sticky", "C9942A"},           // 24 note, comment
                {"gauge", "3A97A0"},                 // 25 measurement, reading, meter
                {"tag", "C9942A"},                   // 26 product, article, category
                {"language", "C9942A"},              // 27 translation, language
                {"filter", "C9942A"},                // 28 filter
                {"image", "2D7DD2"},                 // 29 photo, image, picture
                {"screwdriver-wrench", "E05C2A"}     // 30 work, service, repair (after work order)
        };

        // For names 'Vehicles', 'Vehicle' and 'fleet' the text is 'vehicles vehicle fleet'.
        // 'vehicle' matches at index 0 before any other keyword, so the truck icon is chosen.
        String[] found = findFirstIconMatch(modelName, keywords, result);
        if (found != null) return found;

        found = findFirstIconMatch(aliasName, keywords, result);
        return found != null ? found : new String[]{"address-card", "2D7DD2"};
    }

    /**
     * Returns the match that starts earliest in the text. On a tie in position the longer keyword
     * wins, and on equal position and length the group listed first wins, because only a strictly
     * longer keyword replaces the current best. Matching is plain substring search, so 'part' is
     * found inside 'department'.
     */
    private static String[] findFirstIconMatch(String text, String[][] keywords, String[][] result) {
        if (TextUtils.isEmpty(text)) return null;
        int bestPosition = Integer.MAX_VALUE;
        int bestKeywordLength = -1;
        String[] bestResult = null;
        for (int i = 0; i < keywords.length; i++) {
            for (String keyword : keywords[i]) {
                int position = text.indexOf(keyword);
                // For 'work orders', 'work order' (group 5) and 'work' (group 30) both start at
                // index 0. The longer 'work order' is kept, and 'order' at index 5 loses on
                // position.
                if (position >= 0 && (position < bestPosition || (position == bestPosition && keyword.length() > bestKeywordLength))) {
                    bestPosition = position;
                    bestKeywordLength = keyword.length();
                    // A fresh two-element array is returned, so callers never hold a row of the
                    // result table itself.
                    bestResult = new String[]{result[i][0], result[i][1]};
                }
            }
        }
        return bestResult;
    }

    /**
     * Returns a new list sorted by each item's order value; the set itself stays unordered.
     */
    @Override
    public List<MainMenuListItem> getTopMenu() {
        ArrayList<MainMenuListItem> list = new ArrayList<>(topMenu);
        Collections.sort(list, COComparators.mainMenuByOrder());
        return list;
    }

    /**
     * Lower-cases and trims the filter, builds the bottom menu from item copies, and stamps the
     * filter on every returned item's selection field. The filter must not be null; an empty
     * filter keeps every item.
     */
    @Override
    public List<MainMenuListItem> getFilteredBottomMenu(String filter) {
        String lcFilter = filter.toLowerCase().trim();
        List<MainMenuListItem> bottomMenu = getBottomMenu(lcFilter);
        CollectionUtils.forEach(bottomMenu, select -> select.selection = lcFilter);
        return bottomMenu;
    }

    /**
     * Sections are concatenated in a fixed order: the CO sections (only when co_icons_view is
     * off), then managers, general, utilities and settings.
     */
    private List<MainMenuListItem> getBottomMenu(String filter) {
        List<MainMenuListItem> resultMenu = new ArrayList<>();
        if (!configProvider.getBoolBy("co_icons_view")) {
            resultMenu.addAll(getFilteredCOMenu(filter));
        }
        resultMenu.addAll(getFilteredManagerMenu(filter));
        resultMenu.addAll(getFilteredMainMenu(filter));
        resultMenu.addAll(getFilteredUtilitiesMenu(filter));
        resultMenu.addAll(getFilteredSettingsMenu(filter));
        return resultMenu;
    }

    /**
     * When at least one CO is a favourite, the section becomes a FAVORITES block of copies
     * followed by the full list under ALL ITEMS. Otherwise the filtered host sections are returned
     * as they are. All captions set here land on copies, so the stored CO items keep theirs.
     */
    private List<MainMenuListItem> getFilteredCOMenu(String filter) {
        List<MainMenuListItem> all = new ArrayList<>();
        all.addAll(getFilteredMenuSection(coMenuDefaultHost, filter, 0));
        all.addAll(getFilteredMenuSection(coMenuSecondHost, filter, 0));
        all.addAll(getFilteredMenuSection(coMenuThirdHost, filter, 0));

        List<MainMenuListItem> result = new ArrayList<>();
        for (MainMenuListItem item : all) {
            if (item.isFavorite) result.add(new MainMenuListItem(item));
        }

        if (result.isEmpty() || all.isEmpty()) return all;

        result.get(0).caption = l10n.getStringFor(R.string.favorites).toUpperCase();
        // The first entry of the full list gets the ALL ITEMS caption. This replaces any host
        // caption it carried, such as that of a progress or error item.
        all.get(0).caption = l10n.getStringFor(R.string.all_items).toUpperCase();

        List<MainMenuListItem> favoritesAndAll = new ArrayList<>();
        favoritesAndAll.addAll(result);
        favoritesAndAll.addAll(all);
        return favoritesAndAll;
    }

    private List<MainMenuListItem> getFilteredManagerMenu(String filter) {
        return getFilteredMenuSection(managerMenu, filter, R.string.managers);
    }

    private List<MainMenuListItem> getFilteredMainMenu(String filter) {
        return getFilteredMenuSection(mainMenu, filter, R.string.general);
    }

    private List<MainMenuListItem> getFilteredUtilitiesMenu(String filter) {
        return getFilteredMenuSection(utilitiesMenu, filter, R.string.utilities);
    }

    /**
     * Each item is copied before filtering, because filter removes entries in place and the
     * caption is written onto the first remaining item; the stored section stays untouched. A
     * resId of 0 means no section caption, which the CO sections use.
     */
    private List<MainMenuListItem> getFilteredMenuSection(List<MainMenuListItem> menu, String filter, int resId) {
        List<MainMenuListItem> result = CollectionUtils.map(menu, MainMenuListItem::new);
        filter(result, filter);
        if (result.size() <= 0 || resId == 0) {
            return result;
        }
        result.get(0).caption = l10n.getStringFor(resId).toUpperCase();
        return result;
    }

    /**
     * Settings get their caption only for a fully logged user; a logged-out user sees the list
     * without a header.
     */
    private List<MainMenuListItem> getFilteredSettingsMenu(String filter) {
        List<MainMenuListItem> result = CollectionUtils.map(settingsMenu, MainMenuListItem::new);
        filter(result, filter);

        if (result.size() <= 0 || !hasFullyLoggedUser()) {
            return result;
        }
        result.get(0).caption = l10n.getStringFor(R.string.settings).toUpperCase();
        return result;
    }

    private static class MainMenuListItemPredicate implements Predicate<MainMenuListItem> {
        private final int id;

        MainMenuListItemPredicate(int id) {
            this.id = id;
        }

        @Override
        public boolean evaluate(MainMenuListItem listItem) {
            return listItem.id == id;
        }
    }

    /**
     * Filters the list in place and returns it. Progress placeholders always pass. Other items
     * pass when their title or title suffix contains the already lower-cased filter. For example,
     * filter 'chat' keeps 'Chats' and drops 'Settings', and filter '3' keeps an item whose suffix
     * is '(3)'.
     */
    private List<MainMenuListItem> filter(List<MainMenuListItem> menu, String filter) {
        if (TextUtils.isEmpty(filter)) {
            return menu;
        }

        Predicate<MainMenuListItem> predicate = new Predicate<MainMenuListItem>() {
            @Override
            public boolean evaluate(MainMenuListItem item) {
                return item.captionProgress ||
                        item.title != null && item.title.toLowerCase().contains(filter) ||
                        item.titleSuffix != null && item.titleSuffix.toLowerCase().contains(filter);
            }
        };

        CollectionUtils.filter(menu, predicate);
        return menu;
    }

    /**
     * True when any CO entry exists, unless the only entry is a progress placeholder. Two hosts
     * each showing a placeholder give size 2 and return true. One host still loading with a single
     * placeholder returns false.
     */
    @Override
    public boolean hasCOMenu() {
        int size = coMenuDefaultHost.size() + coMenuSecondHost.size() + coMenuThirdHost.size();
        if (size == 0) {
            return false;
        }
        if (size > 1) {
            return true;
        }

        List<MainMenuListItem> coBothMenus = new ArrayList<>(size);
        coBothMenus.addAll(coMenuDefaultHost);
        coBothMenus.addAll(coMenuSecondHost);
        coBothMenus.addAll(coMenuThirdHost);
        return !coBothMenus.get(0).captionProgress;
    }

    /**
     * Builds the CO main menu screen's list from the three host sections in order, leaving out
     * progress placeholders. The stored item objects themselves are added, not copies.
     */
    @Override
    public List<MainMenuListItem> makeForCOMainMenuScreen() {
        int size = coMenuDefaultHost.size() + coMenuSecondHost.size() + coMenuThirdHost.size();
        List<MainMenuListItem> result = new ArrayList<>(size);
        addOnlyCOItems(result, coMenuDefaultHost);
        addOnlyCOItems(result, coMenuSecondHost);
        addOnlyCOItems(result, coMenuThirdHost);

        return result;
    }

    private void addOnlyCOItems(List<MainMenuListItem> result, List<MainMenuListItem> from) {
        for (MainMenuListItem item : from) {
            if (!item.captionProgress) {
                result.add(item);
            }
        }
    }

    @Override
    public void setMainMenuView(MainMenuView mainMenuView) {
        this.mainMenuView = mainMenuView;
    }

    @Override
    public void setShiftCheckChangedListener(Switch.OnCheckedChangeByHandListener listener) {
        shiftCheckChangedListener = listener;
    }

    @Override
    public void setSafetyCheckChangedListener(Switch.OnCheckedChangeByHandListener listener) {
        safetyCheckChangedListener = listener;
    }

    //==========================================================================

    @Override
    public COServerPair getFirstCOInList() {
        // Returns the first CO, across hosts in the provider's order, that is stored locally and
        // not hidden. A CO whose environment cannot be built is logged and skipped. The result is
        // null when no user is fully logged in or no CO qualifies, and each environment is
        // released whether its CO is hidden or chosen.
        if (hasFullyLoggedUser()) {
            List<String> servers = multiServerProvider.getAllAvailableHosts();
            for (String server : servers) {
                List<CustomObject> localCOList = coProvider.getLocalCOList(server);
                if (localCOList.isEmpty()) {
                    continue;
                }

                for (CustomObject customObject : localCOList) {
                    JSEnvironment environment;
                    try {
                        environment = JSEnvironmentHelper.makeForCO(server, customObject);
                    } catch (Exception e) {
                        log.toError(e);
                        continue;
                    }
                    if (coProvider.isCOHidden(customObject, environment, server)) {
                        environment.release();
                        continue;
                    }
                    environment.release();
                    return (new COServerPair(server, customObject.getId()));
                }
            }
        }

        return null;
    }

    /**
     * Fallback screen order after login: the login screen when no user is fully logged in,
     * otherwise the first allowed feature in this chain. The chain ends with Settings, which needs
     * no feature, so the result is never null.
     */
    @Override
    public Class<? extends AboveFragment> getFirstFragmentAllowedToOpen() {
        if (!hasFullyLoggedUser()) {
            return LoginFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.ACTIVITY_DASHBOARD)) {
            return ActivityDashboardFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.SCHEDULER)) {
            return SchedulerFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.CHAT)) {
            return ChatRoomsFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.TROUBLE_TICKETS)) {
            return TicketsListFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.TX)) {
            return TXManagerFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.EQUIPMENT)) {
            return EquipmentFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.RF)) {
            return RFMeasurementsFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.KNOWLEDGE_DB)) {
            return KnowledgeDBFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.INFO)) {
            return InfoFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.TOASTS_LOG)) {
            return ToastsLogFragment.class;
        } else if (userProvider.isFeatureAllowed(Feature.HELP)) {
            return HelpFragment.class;
        }

        return SettingsFragment.class;
    }

    /**
     * Both notification refreshes share one single-thread executor, so a full refresh and a count
     * update never run at the same time.
     */
    @Override
    public void refreshNotifications() {
        notificationsTaskExecutor.submit(new RefreshNotificationsTask());
    }

    @Override
    public void refreshMenuNotificationsCount() {
        notificationsTaskExecutor.submit(new RefreshNotificationsItemTask());
    }

    @Override
    public void refreshShiftModeItem() {
        topMenuTaskExecutor.submit(new RefreshShiftModeItemTask());
    }

    /**
     * The opened screen is remembered even when no menu item matches it, so getSelectedMenuItem
     * can resolve it later against rebuilt menus.
     */
    @Override
    public void onScreenOpen(Class<? extends AboveFragment> fragmentClass, Bundle args) {
        this.openedScreen = new Pair<>(fragmentClass, args);

        MainMenuListItem item = findOpenedMenuItem(fragmentClass, args);
        if (item == null) {
            return;
        }

        if (mainMenuView != null) {
            mainMenuView.refreshBottomMenuSelection(item.id);
        }
    }

    /**
     * CO instance screens are matched by their 'view_co_id' and 'server' arguments, searching the
     * default, second and third host sections in turn. Any other screen, or a CO screen opened
     * without arguments, is matched by fragment class. A missing 'view_co_id' reads as 0 from the
     * Bundle.
     */
    private MainMenuListItem findOpenedMenuItem(Class<? extends AboveFragment> fragmentClass, Bundle args) {
        MainMenuListItem item;
        if (fragmentClass.equals(CustomInstancesFragment.class) && args != null) {
            int coID = args.getInt("view_co_id");
            String server = args.getString("server");

            item = CollectionUtils.find(coMenuDefaultHost, new MainMenuListItemCoIdServerPredicate(coID, server));
            if (item == null) {
                item = CollectionUtils.find(coMenuSecondHost, new MainMenuListItemCoIdServerPredicate(coID, server));
            }
            if (item == null) {
                item = CollectionUtils.find(coMenuThirdHost, new MainMenuListItemCoIdServerPredicate(coID, server));
            }
        } else {
            item = findItemByFragment(fragmentClass);
        }
        return item;
    }

    private static class MainMenuListItemCoIdServerPredicate implements Predicate<MainMenuListItem> {
        private final int coID;
        private final String server;

        MainMenuListItemCoIdServerPredicate(int coID, String server) {
            this.coID = coID;
            this.server = server;
        }

        @Override
        public boolean evaluate(MainMenuListItem listItem) {
            return listItem.id == coID && listItem.server != null && listItem.server.equals(server);
        }
    }

    /**
     * Dispatches a click by item id. Built-in items use a drawable resource id as their id, so
     * each case names a drawable, and any other id is treated as a custom object opened with its
     * server. The providers fetched here from the injector shadow the fields of the same name.
     */
    @Override
    public void onMenuItemClick(MainMenuListItem item) {
        L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        String buttonName;
        Class<? extends AboveFragment> responsibleNotificationScreen = null;
        NavigationPage.Builder pageDetailsBuilder = new NavigationPage.Builder();

        saveLastOpenedMenuItem(item, configProvider);

        switch (item.id) {
            case R.drawable.ic_sliding_activity_dashboard:
                buttonName = "Activity Dashboard";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(ActivityDashboardFragment.class));
                break;
            case R.drawable.ic_sliding_site_login:
                buttonName = "Site status";
                onSiteStatusClick();
                break;
            case R.drawable.ic_sliding_nearby_activities:
                buttonName = "Notification panel";
                onNearbyActivitiesMenuClick();
                break;
            case R.drawable.done:
                buttonName = "Widget settings";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(WidgetSettingsFragment.class));
                break;
            case R.drawable.ic_bell:
                buttonName = "Notifications";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(NotificationsFragment.class));
                break;
            case R.drawable.ic_sliding_mgr_scheduler:
                buttonName = "Mng scheduler";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(MngSchedulerFragment.class));
                break;
            case R.drawable.ic_sliding_presence_list:
                buttonName = "Presence list";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(MngPresenceListFragment.class));
                break;
            case R.drawable.ic_sliding_recent_activities:
                buttonName = "Recent activity";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(MngRecentActivitiesFragment.class));
                break;
            case R.drawable.ic_sliding_co_main_menu:
                buttonName = "CO main menu";
                CONavigationHelper.navigateToCOMainMenu();
                break;
            case R.drawable.ic_sliding_scheduler:
                buttonName = "Scheduler";
                // For scheduler, chats and tickets the screen class is kept so that screen's
                // notification can be cleared after navigating.
                responsibleNotificationScreen = SchedulerFragment.class;
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(responsibleNotificationScreen));
                break;
            case R.drawable.ic_sliding_chat:
                buttonName = "Chats";
                responsibleNotificationScreen = ChatRoomsFragment.class;
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(responsibleNotificationScreen));
                break;
            case R.drawable.ic_sliding_tickets:
                buttonName = "Tickets";
                responsibleNotificationScreen = TicketsListFragment.class;
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(responsibleNotificationScreen));
                break;
            case R.drawable.ic_sliding_inventory:
                buttonName = "Inventory";
                showSelectSiteInventoryDialog();
                break;
            case R.drawable.ic_sliding_tx:
                buttonName = "TX mng";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(TXManagerFragment.class));
                break;
            case R.drawable.ic_sliding_equipment:
                buttonName = "Equipment";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(EquipmentFragment.class));
                break;
            case R.drawable.ic_sliding_rf:
                buttonName = "Measurements";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(RFMeasurementsFragment.class));
                break;
            case R.drawable.ic_sliding_kdb:
                buttonName = "Knowledge";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(KnowledgeDBFragment.class));
                break;
            case R.drawable.ic_sliding_info:
                buttonName = "Info";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(InfoFragment.class));
                break;
            case R.drawable.ic_sliding_toast_log:
                buttonName = "Toasts log";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(ToastsLogFragment.class));
                break;
            case R.drawable.ic_sliding_connection_checker:
                buttonName = "Con checker";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(ConnectionCheckerFragment.class));
                break;
            case R.drawable.ic_sliding_help:
                buttonName = "Help";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(HelpFragment.class));
                break;
            case R.drawable.ic_bug:
                buttonName = "Debug mode";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(DebugModeFragment.class));
                break;
            case R.drawable.ic_sliding_settings:
                buttonName = "Settings";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(SettingsFragment.class));
                break;
            case R.drawable.ic_sliding_support:
                buttonName = "Support";
                showSupportDialog();
                break;
            case R.drawable.ic_sliding_sync_status:
                buttonName = "Sync status";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(SyncResourcesStatusFragment.class));
                break;
            case R.drawable.ic_sliding_logout:
                buttonName = "Logout";
                // With logout_control on, logout is refused with a warning while any binary
                // transmission is running or media is still being sent. The exit branch below
                // checks the same config key.
                boolean isLogoutControl = configProvider.getBoolBy("logout_control");
                if (isLogoutControl && !isAllBinaryTransmissionsComplete()) {
                    String message = l10n.getStringFor(R.string.logout_warning_file_sending_in_progress);
                    toastProvider.showWarning(message);
                } else {
                    showLogoutDialog();
                }
                break;
            case R.drawable.ic_sliding_exit:
                buttonName = "Exit";
                boolean isExitControl = configProvider.getBoolBy("logout_control");
                if (isExitControl && !isAllBinaryTransmissionsComplete()) {
                    String message = l10n.getStringFor(R.string.logout_warning_file_sending_in_progress);
                    toastProvider.showWarning(message);
                } else {
                    showExitDialog();
                }
                break;
            case R.drawable.ic_sliding_login:
                buttonName = "Login";
                navigationManager.navigateTo(pageDetailsBuilder.secure().disableMenu().hideActionBar().buildForClass(LoginFragment.class));
                break;
            default:
                // The log name records the CO id and server, for example 'CO, id 42, server
                // alpha'.
                buttonName = String.format("CO, id %d, server %s", item.id, item.server);
                onCOMenuItemClick(item.server, item.id);
        }

        if (!buttonName.isEmpty()) {
            log.toInfo(String.format("'%s' sliding menu item clicked", buttonName));
        }

        // Screen notifications are keyed by the screen class's hashCode, the same key that
        // refreshNotifications(Class, boolean) reads. Removing the notification and then
        // refreshing clears the count suffix on that item.
        if (responsibleNotificationScreen != null) {
            notificationManager.remove(responsibleNotificationScreen.hashCode());
            refreshNotifications();
        }
    }

    /**
     * Persists the clicked item as JSON under key_last_opened_menu_item, except for the ids listed
     * in the first case. openFirstFragmentAfterLogin can therefore only replay items outside that
     * list. The write is asynchronous and does not hold up the click.
     */
    private void saveLastOpenedMenuItem(MainMenuListItem item, ConfigProvider configProvider) {
        switch (item.id) {
            case R.drawable.ic_sliding_exit:
            case R.drawable.ic_sliding_logout:
            case R.drawable.ic_sliding_login:
            case R.drawable.ic_sliding_support:
            case R.drawable.done:
            case R.drawable.ic_sliding_settings:
            case R.drawable.ic_sliding_inventory:
            case R.drawable.ic_sliding_help:
            case R.drawable.ic_sliding_connection_checker:
            case R.drawable.ic_sliding_info:
            case R.drawable.ic_sliding_site_login:
            case R.drawable.ic_sliding_nearby_activities:
            case R.drawable.ic_sliding_conenction_status:
                break;
            default:
                String json = Converter.toJSON(item);
                log.toTrace(String.format("Save last opened menu item: %s", json));
                configProvider.putStringAsync("key_last_opened_menu_item", json);
        }
    }

    @Override
    public void openCO(COServerPair pair) {
        onCOMenuItemClick(pair.server, pair.coID);
    }

    /**
     * Null until a screen has been opened, or when the opened screen has no matching item in the
     * current menus.
     */
    @Override
    public MainMenuListItem getSelectedMenuItem() {
        if (openedScreen == null) {
            return null;
        }
        return findOpenedMenuItem(openedScreen.first, openedScreen.second);
    }

    /**
     * Redraws the top strip and then queues a status refresh for the current connection without a
     * warning toast. Connection-change events queue the same task with the toast enabled.
     */
    @Override
    public void refreshConnectionStatus() {
        if (mainMenuView != null) {
            mainMenuView.rebuildTopMenu();
        }

        Connection connection = connectionAnalyzer.getCurrentConnection();
        connectionTaskExecutor.submit(new RefreshConnectionStatusTask(connection, false));
    }

    /**
     * Rebuilds all menus first. A saved last item with a server and a positive id is clicked
     * again; only CO items are built with a server, so only a saved CO entry is replayed.
     * Otherwise a fallback is queued on the general executor behind the rebuild just submitted, so
     * it runs after the general menus are rebuilt.
     */
    @Override
    public void openFirstFragmentAfterLogin() {
        rebuildMenu();
        String json = configProvider.getStringBy("key_last_opened_menu_item");
        if (!TextUtils.isEmpty(json)) {
            log.toTrace(String.format("Last opened menu item: %s", json));
            MainMenuListItem item = Converter.fromJSON(MainMenuListItem.class, json);
            if (hasFullyLoggedUser() && !TextUtils.isEmpty(item.server) && item.id > 0) {
                onMenuItemClick(item);
                return;
            }
        }

        // A plain Runnable rather than a MenuTask, so it has no exit check. It opens the first
        // visible CO unless the first allowed screen is the scheduler or the activity dashboard,
        // and it opens that screen when no CO can be opened.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                COServerPair pair = getFirstCOInList();
                Class<? extends AboveFragment> fragmentClass = getFirstFragmentAllowedToOpen();

                // For a user whose first allowed screen is ChatRoomsFragment and whose first CO is
                // stored locally while online, the CO opens instead of chats. When
                // SchedulerFragment comes first, the scheduler opens.
                if (needOpenCO(fragmentClass) && canOpenCO(pair)) {
                    if (hasFullyLoggedUser()) {
                        openCO(pair);
                    }

                } else {
                    if (fragmentClass == null) {
                        throw new SecurityException("SchedulerFragment==null and canOpenCO==false");
                    }

                    NavigationPage navigationPage = new NavigationPage.Builder().buildForClass(fragmentClass);
                    if (hasFullyLoggedUser()) {
                        DependencyInjector.getInstance(NavigationManager.class).navigateTo(navigationPage);
                    }
                }
            }

            private boolean needOpenCO(Class fragmentClass) {
                if (fragmentClass == null) {
                    return true;
                }
                return !fragmentClass.equals(SchedulerFragment.class)
                        && !fragmentClass.equals(ActivityDashboardFragment.class);
            }

            // A CO can be opened only when it is stored locally and either the internet is
            // available or the CO can be opened offline; the same rule guards clicks in
            // onCOMenuItemClickCurThread.
            private boolean canOpenCO(COServerPair pair) {
                return pair != null && coProvider.containsCOLocally(pair.coID, pair.server) &&
                        (networkManager.isInternetAvailable() || coProvider.canBeOpenedInOffline(pair.coID, pair.server));
            }
        };
        generalMenuTaskExecutor.submit(run);
    }

    /**
     * Updates the shift switch in place from the mode provider and redraws only that item; nothing
     * happens when the strip has no shift item.
     */
    private class RefreshShiftModeItemTask extends MenuTask {
        @Override
        public void invoke() {
            MainMenuListItem item = findTopMenuItemById(R.drawable.ic_sliding_shift);
            if (item == null) {
                return;
            }

            item.switchChecked = modeProvider.isOnShift();

            if (mainMenuView != null) {
                mainMenuView.refreshTopMenuItem(item);
            }
        }
    }

    /**
     * alert selects whether a warning toast is shown for bad or lost connections. The user header
     * is refreshed first in every case, even when the strip holds no connection item.
     */
    private class RefreshConnectionStatusTask extends MenuTask {
        Connection connection;
        boolean alert;

        RefreshConnectionStatusTask(Connection connection, boolean alert) {
            this.connection = connection;
            this.alert = alert;
        }

        @Override
        public void invoke() {
            if (mainMenuView != null) {
                mainMenuView.refreshUserHeader();
            }

            MainMenuListItem item = findTopMenuItemById(R.drawable.ic_sliding_conenction_status);
            if (item == null) {
                return;
            }

            ConnectionStatusHolder statusHolder = getCurrentConnection(connection);
            log.toTrace(String.format("Received connection update: %s", connection));
            item.textRight = statusHolder.text;
            item.textRightColor = statusHolder.color;
            if (mainMenuView != null) {
                mainMenuView.refreshTopMenuItem(item);
            }

            if (alert) {
                String msg = getToastMessage(connection);
                if (msg != null && mainMenuView != null) {
                    mainMenuView.showWarningToast(msg);
                }
            }
        }

        /**
         * ONLINE and any other unlisted state give null, which suppresses the toast.
         */
        String getToastMessage(Connection connection) {
            switch (connection) {
                case BAD_INTERNET:
                    return l10n.getStringFor(R.string.warning_bad_connection);
                case OFFLINE:
                    return l10n.getStringFor(R.string.warning_offline_mode);
                default:
                    return null;
            }
        }
    }

    /**
     * Recomputes the '(n)' title suffixes for tickets, scheduler and chats and the new-sign flag
     * for the notification panel, then updates the CO new-sign flags and redraws.
     * MainMenuRefreshedEvent is posted even when no view is attached.
     */
    final class RefreshNotificationsTask extends MenuTask {
        @Override
        public void invoke() {
            refreshNotifications(TicketsListFragment.class, false);
            refreshNotifications(SchedulerFragment.class, false);
            refreshNotifications(ChatRoomsFragment.class, false);
            refreshNotifications(NotificationPanelFragment.class, true);
            updateCONotifications();
            if (mainMenuView != null) {
                mainMenuView.refreshBottomMenu();
            }

            MainMenuListItem item = findTopMenuItemById(R.drawable.ic_sliding_nearby_activities);
            if (item != null && mainMenuView != null) {
                mainMenuView.refreshTopMenuItem(item);
            }

            eventBus.post(new MainMenuRefreshedEvent(MainMenuPresenterImpl.this));
        }
    }

    /**
     * Shows a progress bar on the sync item while the provider's status icon is the small spinner
     * animation. The item's right icon resource is reset on every run, whatever the status.
     */
    final class RefreshSyncStatusTask extends MenuTask {
        @Override
        public void invoke() {
            if (!hasFullyLoggedUser()) {
                return;
            }

            MainMenuListItem item = syncStatusMenuItem;
            if (item == null) {
                return;
            }
            int statusIconResource = syncResourcesProvider.getStatusIcon();
            if (statusIconResource == R.anim.spinner_small) {
                item.withProgressBar = true;
            } else {
                item.withProgressBar = false;
            }

            item.iconRightResource = -1;

            if (mainMenuView != null) {
                mainMenuView.refreshTopMenuItem(item);
            }
        }
    }

    // Skips the task once the application context is gone (e.g. after exit)
    static abstract class MenuTask implements Runnable {
        /**
         * invoke runs only while the injector still holds singletons including a Context.
         * Subclasses put their work in invoke, not run, so every queued task gets this check.
         */
        @Override
        public void run() {
            boolean madeExit = DependencyInjector.currentSingletons().isEmpty()
                    || !DependencyInjector.currentSingletons().containsKey(Context.class);
            if (madeExit) {
                return;
            }
            invoke();
        }

        abstract void invoke();
    }

    /**
     * The ring flag is set only when the unread count grows and is not cleared here. For example,
     * going from 3 to 5 rings the bell, while going from 5 to 2 only lowers the badge.
     */
    private class RefreshNotificationsItemTask extends MenuTask {
        @Override
        public void invoke() {
            MainMenuListItem item = findTopMenuItemById(R.drawable.ic_bell);
            if (item == null) {
                return;
            }
            int newCount = Long.valueOf(notificationProvider.getUnreadCount()).intValue();
            if (newCount > item.count) {
                item.ringBell = true;
            }
            item.count = newCount;

            if (mainMenuView != null) {
                mainMenuView.refreshTopMenuItem(item);
            }
        }
    }

    /**
     * Replaces each available host's section with one progress placeholder. The view shows loading
     * captions until RebuildCOMenuTask, queued right behind on the same executor, swaps in the
     * built sections. A host matching none of the three slots is skipped.
     */
    final class AddCOMenuProgressTask extends MenuTask {
        @Override
        public void invoke() {
            if (checkCOMenuForbidden()) return;
            String defaultHost = multiServerProvider.getDefaultHost();
            List<String> hosts = multiServerProvider.getAllAvailableHosts();
            for (String host : hosts) {
                if (host.equals(multiServerProvider.getDefaultHost())) {
                    coMenuDefaultHost=makeProgressMenu(defaultHost, host);
                } else if (host.equals(multiServerProvider.getSecondHost())) {
                    coMenuSecondHost=makeProgressMenu(defaultHost, host);
                } else if (host.equals(multiServerProvider.getThirdHost())) {
                    coMenuThirdHost=makeProgressMenu(defaultHost, host);
                }
            }

            // Unlike RefreshNotificationsTask, this task posts the refreshed event only when a
            // view is attached.
            if (mainMenuView != null) {
                mainMenuView.rebuildBottomMenu();
                eventBus.post(new MainMenuRefreshedEvent(MainMenuPresenterImpl.this));
            }
        }

        public List<MainMenuListItem> makeProgressMenu(String defaultHost, String host) {//Отображение Progressbar
            List<MainMenuListItem> newMenu = new ArrayList<>(1);
            if (checkCOMenuForbidden()) return newMenu;
            addCOInProgressItem(newMenu, defaultHost, host);
            return newMenu;
        }
    }

    /**
     * Rebuilds the top strip first and then the four bottom sections, followed by one full view
     * rebuild and a refreshed event when a view is attached.
     */
    final class RebuildGeneralMenuTask extends MenuTask {
        @Override
        void invoke() {
            rebuildTopMenu();
            rebuildBottomGeneralMenu();
            if (mainMenuView != null) {
                mainMenuView.rebuildMenu();
                eventBus.post(new MainMenuRefreshedEvent(MainMenuPresenterImpl.this));
            }
        }
    }

    /**
     * A null server rebuilds every available host, each followed by its own view rebuild and
     * event. The app shortcuts are updated once at the end from the current favourites.
     */
    final class RebuildCOMenuTask extends MenuTask {
        String server;

        public RebuildCOMenuTask(String server) {
            this.server = server;
        }

        public RebuildCOMenuTask() {
            this(null);
        }

        @Override
        public void invoke() {
            if (server == null) {
                List<String> servers = multiServerProvider.getAllAvailableHosts();
                for (String server : servers) {
                    rebuild(server);
                }
            } else {
                rebuild(server);
            }
            AppShortcutHelper.updateShortcuts(DependencyInjector.getInstance(Context.class), getAllCOFavorites());
        }

        private void rebuild(String server) {
            rebuildCOMenu(server);
            if (mainMenuView != null) {
                mainMenuView.rebuildBottomMenu();
                eventBus.post(new MainMenuRefreshedEvent(MainMenuPresenterImpl.this));
            }
        }
    }

    @Override
    public void refreshSyncResourcesStatus() {
        topMenuTaskExecutor.submit(new RefreshSyncStatusTask());
    }

    @Override
    public void notifyMenuOpened() {
        if (mainMenuView != null) {
            mainMenuView.onMenuOpened();
        }
    }

    /**
     * Sets each CO item's new sign from whether a notification has been raised for its CO id, as
     * reported by CONotificationsHelper.
     */
    private void updateCONotifications(List<MainMenuListItem> menu) {
        for (MainMenuListItem item : menu) {
            item.withNewSign = CONotificationsHelper.isNotifiedAboutCO(notificationManager, item.id);
        }
    }

    /**
     * Looks up a top item by id. An item that is absent because its feature is off gives null, and
     * callers skip their update.
     */
    private MainMenuListItem findTopMenuItemById(final int id) {
        return CollectionUtils.find(topMenu, new MainMenuListItemPredicate(id));
    }

    /**
     * Registered on the overtime form page. When the page closes with a positive 'form_ci_id', the
     * current real time is stored as overtime_form_sent_time, which ExitTask.isOvertime reads to
     * hold back the overtime prompt.
     */
    final class OvertimeFormSentListener implements OnPageEventListener {
        @Override
        public void onPageShowed() {
        }

        @Override
        public void onNavigatingTo(NavigationPage page) {
        }

        @Override
        public void onPageClosed(Bundle result) {
            int ciId = result.getInt("form_ci_id");
            if (ciId > 0) {
                long time = DependencyInjector.getInstance(DeviceManagerImpl.class).getCurrentRealDate().getTime();
                DependencyInjector.getInstance(ConfigProviderImpl.class).putLong("overtime_form_sent_time", time);
                log.toTrace(String.format("Overtime form was sent at %d", time));
            } else {
                log.toTrace("Overtime form was not sent");
            }
        }
    }

    /**
     * Exit flow shown as a progress dialog. The background step may find a running offline CO sync
     * or unreported overtime, and otherwise posts the exit state event. onCompleted then shows the
     * matching dialog or closes the app. The two check flags let a retried task skip questions the
     * user has already answered.
     */
    class ExitTask extends ProgressTaskDialog {
        private boolean overTimeDetected;
        private boolean coOfflineIsSyncing;

        private boolean checkOvertime;
        private boolean checkCOOffline;

        ExitTask(boolean checkOvertime, boolean checkCOOffline) {
            super(DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.progress_logging_out));
            this.checkOvertime = checkOvertime;
            this.checkCOOffline = checkCOOffline;
        }

        @Override
        protected void doInBackground() throws StatusException {
            CustomInstanceProviderImpl customInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            coOfflineIsSyncing = customInstanceProvider.isOfflineEditedInstancesSyncRunning();
            // Stopping here posts no state event; onCompleted sees the flag and asks the user
            // instead.
            if (checkCOOffline && coOfflineIsSyncing) {
                return;
            }

            if (checkOvertime && isOvertime()) {
                overTimeDetected = true;
                return;
            }

            // Reached only after both checks pass. The state comes from getState, so LogoutTask
            // posts a logout instead of an exit.
            ApplicationStateEvent.State state = getState();
            eventBus.post(new ApplicationStateEvent(MainMenuPresenterImpl.this, state));
        }

        protected ApplicationStateEvent.State getState() {
            return ApplicationStateEvent.State.NEED_EXIT_APPLICATION;
        }

        /**
         * A prompt is needed only when the user is in overtime and no form was sent within the
         * threshold. A threshold of 30 gives 1,800,000 ms, so a form sent 10 minutes ago counts as
         * recent and one sent 45 minutes ago does not. With threshold 0, nothing counts as recent
         * unless the stored time lies ahead of now.
         */
        private boolean isOvertime() {
            boolean overtime = DependencyInjector.getInstance(UserProviderImpl.class).isOvertime();
            if (!overtime) {
                log.toTrace("User is not overtime");
                return false;
            }

            long lasFormSentTime = configProvider.getLongBy("overtime_form_sent_time", 0L);
            int thresholdInMinutes = configProvider.getIntBy("overtime_threshold", 0);
            long currentTime = DependencyInjector.getInstance(DeviceManagerImpl.class).getCurrentRealDate().getTime();
            long thresholdInMillis = TimeUnit.MINUTES.toMillis(thresholdInMinutes);
            boolean recently = currentTime - lasFormSentTime < thresholdInMillis;
            log.toTrace(String.format("Last overtime form sent recently %s", recently));
            return !recently;
        }

        /**
         * A running sync takes precedence over overtime; with neither, the normal completion runs.
         */
        @Override
        public void onCompleted() {
            if (checkCOOffline && coOfflineIsSyncing) {
                onCOOfflineSyncRunning();
            } else if (overTimeDetected) {
                onOvertimeDetected();
            } else {
                completed();
            }
        }

        /**
         * Closes the main activity if one is registered and clears navigation state. Each step
         * logs and swallows its own failure, so the other still runs.
         */
        protected void completed() {
            closeMainView();
            clearNavigation();
        }

        private void closeMainView() {
            try {
                if (DependencyInjector.currentSingletons().containsKey(MainActivity.class)) {
                    MainActivity activity = (MainActivity) DependencyInjector.currentSingletons().get(MainActivity.class);
                    activity.forceClose();
                }
            } catch (Exception e) {
                log.toError(e);
            }
        }

        private void clearNavigation() {
            try {
                if (DependencyInjector.currentSingletons().containsKey(NavigationManager.class)) {
                    NavigationManager navigationManager = (NavigationManager) DependencyInjector.currentSingletons().get(NavigationManager.class);
                    if (navigationManager != null) {
                        navigationManager.clearState();
                    }
                }
            } catch (Exception e) {
                log.toError(e);
            }
        }

        /**
         * Asks whether to let the offline sync finish. The positive button does nothing here,
         * while the negative one restarts the flow with the sync check off and the overtime check
         * still on.
         */
        private void onCOOfflineSyncRunning() {
            L10NProviderImpl l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                    .setTitle(l10n.getStringFor(R.string.logout))
                    .setVisualValue(l10n.getStringFor(R.string.do_you_want_finish_sync))
                    .makePositiveButton(l10n.getStringFor(R.string.yes))
                    .makeNegativeButton(l10n.getStringFor(R.string.logout))
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                        }

                        @Override
                        public void onNegativeClick() {
                            onCOSyncNegativeClick();
                        }

                        @Override
                        public void onClearClick() {
                        }
                    }).build();
            dialogProvider.show(dialog, "co_offline_sync");
        }

        protected void onCOSyncNegativeClick() {
            new ExitTask(true, false).execute();
        }

        private void onOvertimeDetected() {
            L10NProviderImpl l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
            SimpleDialogFragment dialog =  DialogFragmentBuilderFactory.create()
                    .setTitle(l10n.getStringFor(R.string.overtime_dialog_title))
                    .setVisualValue(l10n.getStringFor(R.string.overtime_dialog_message))
                    .makePositiveButton(l10n.getStringFor(R.string.yes))
                    .makeNegativeButton(l10n.getStringFor(R.string.logout))
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                            onOvertimePositiveClick();
                        }

                        @Override
                        public void onNegativeClick() {
                            onOvertimeNegativeClick();
                        }

                        @Override
                        public void onClearClick() {
                        }
                    }).build();
            dialogProvider.show(dialog, "overtime");
        }

        /**
         * Opens the configured overtime form on the default host with a newly generated instance
         * id. Without a configured form id, the default -1, it only shows an error toast and the
         * exit stops there.
         */
        void onOvertimePositiveClick() {
            int coId = configProvider.getIntBy("overtime_co_id", -1);
            int formId = configProvider.getIntBy("overtime_form_id", -1);
            if (formId == -1) {
                String message = DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.error_overtime_form);
                DependencyInjector.getInstance(ToastProviderImpl.class).showError(message);
                return;
            }

            Bundle args = new Bundle(4);
            args.putString("server", multiServerProvider.getDefaultHost());
            args.putInt("form_co_id", coId);
            args.putInt("form_id", formId);
            args.putInt("form_ci_id", Generation.newCustomInstanceID(configProvider));
            NavigationPage navigationPage =
                    new NavigationPage.Builder()
                            .setArguments(args)
                            .registerPageEventListener(new OvertimeFormSentListener())
                            .buildForClass(CustomFieldsFragment.class);
            // The form page carries OvertimeFormSentListener, which records the send time that
            // isOvertime reads on the next exit attempt.
            DependencyInjector.getInstance(NavigationManager.class).navigateTo(navigationPage, false);
        }

        /**
         * Retries with both checks off, so the state event is posted directly.
         */
        protected void onOvertimeNegativeClick() {
            new ExitTask(false, false).execute();
        }

        /**
         * A background failure still completes the exit, skipping the dialogs.
         */
        @Override
        public void onInterrupted(StatusException statusException) {
            completed();
        }
    }

    /**
     * Runs the same checks as ExitTask but posts NEED_MAKE_LOGOUT and shows the login screen
     * instead of closing the app. Retries from its dialogs are new LogoutTasks, so the chain stays
     * a logout.
     */
    final class LogoutTask extends ExitTask {
        LogoutTask(boolean checkOvertime, boolean checkCOOffline) {
            super(checkOvertime, checkCOOffline);
        }

        @Override
        protected ApplicationStateEvent.State getState() {
            return ApplicationStateEvent.State.NEED_MAKE_LOGOUT;
        }

        @Override
        protected void completed() {
            showLoginFragment();
        }

        private void showLoginFragment() {
            try {
                if (DependencyInjector.currentSingletons().containsKey(MainActivity.class)) {
                    MainActivity activity = (MainActivity) DependencyInjector.currentSingletons().get(MainActivity.class);
                    activity.showLoginFragment();
                }
            } catch (Exception e) {
                log.toError(e);
            }
        }

        @Override
        protected void onCOSyncNegativeClick() {
            new LogoutTask(true, false).execute();
        }

        @Override
        protected void onOvertimeNegativeClick() {
            new LogoutTask(false, false).execute();
        }
    }

    /**
     * Syncs the site's inventory in the background, then opens the inventory screen for that site
     * id. Session errors end silently, and other failures toast the exception message.
     */
    final class OpenInventoryTask extends ProgressTaskDialog {
        private Site site;

        OpenInventoryTask(Site site) {
            super(DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.progress_getting_inventory));
            this.site = site;
        }

        @Override
        protected void doInBackground() throws StatusException {
            InventoryOldProvider inventoryProvider = DependencyInjector.getInstance(InventoryOldProvider.class);
            inventoryProvider.syncInventoryBySite(site.getId());
        }

        @Override
        public void onCompleted() {
            Bundle args = new Bundle(1);
            args.putInt(InventoryOldObjectFragment.KEY_SITE_ID, site.getId());
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(InventoryOldObjectFragment.class);
            DependencyInjector.getInstance(NavigationManager.class).navigateTo(navigationPage, true);
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            log.toError(statusException);
            if (NetworkHelper.isSessionError(statusException)) {
                return;
            }

            ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            toastProvider.showError(statusException.getMessage());
        }
    }

    /**
     * Logs in to the chosen site manually. A status of 1 from loginToSiteManually selects the
     * message containing the offline-mode part; any other status gives the plain logged-to-site
     * message.
     */
    final static class LoginToSiteManually extends ProgressTaskDialog {
        private Site site;
        private int status;

        LoginToSiteManually(Site site) {
            // The progress text is the localized 'logging on site' part followed by the site name.
            super(String.format(DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.logging_on_site_part) + " %s",
                    site.getName()));
            this.site = site;
        }

        @Override
        protected void doInBackground() throws StatusException {
            status = DependencyInjector.getInstance(SiteProviderImpl.class).loginToSiteManually(site);
        }

        @Override
        public void onCompleted() {
            L10NProviderImpl l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
            String msgTemplate;
            if (status == 1) {
                String part_1 = l10n.getStringFor(R.string.you_logged_to_site_part);
                String part_2 = l10n.getStringFor(R.string.in_offline_mode_part);
                msgTemplate = part_1 + " %s " + part_2;
            } else {
                msgTemplate = l10n.getStringFor(R.string.logged_to_site_part) + " %s";
            }

            DependencyInjector.getInstance(ToastProviderImpl.class).showInfo(String.format(msgTemplate, site.getName()));
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            if (NetworkHelper.isSessionError(statusException)) {
                return;
            }

            DependencyInjector.getInstance(ToastProviderImpl.class).showError(statusException.getMessage());
        }
    }

    /**
     * Mirrors LoginToSiteManually for leaving a site: session errors end silently, and other
     * failures toast the exception message.
     */
    final static class LogoutOfSiteManually extends ProgressTaskDialog {
        private Site site;

        LogoutOfSiteManually(Site site) {
            super(String.format(DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.logging_out_site_part) + " %s",
                    site.getName()));
            this.site = site;
        }

        @Override
        protected void doInBackground() throws StatusException {
            SiteProviderImpl siteProvider = DependencyInjector.getInstance(SiteProviderImpl.class);
            siteProvider.logoutOfSiteManually(site);
        }

        @Override
        public void onCompleted() {
            String template = DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.logged_out_site_part) + " %s";
            ToastProviderImpl toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            toastProvider.showInfo(String.format(template, site.getName()));
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            if (NetworkHelper.isSessionError(statusException)) {
                return;
            }

            ToastProviderImpl toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            toastProvider.showError(statusException.getMessage());
        }
    }

    /**
     * Confirming logout starts with both the overtime and offline-sync checks on;
     * ExitClickListener does the same for exit.
     */
    class LogoutClickListener extends CustomViewDialogFragment.SimpleButtonListener {
        @Override
        public void onPositiveClick() {
            new LogoutTask(true, true).execute();
        }
    }

    class ExitClickListener extends CustomViewDialogFragment.SimpleButtonListener {
        @Override
        public void onPositiveClick() {
            new ExitTask(true, true).execute();
        }
    }

    /**
     * Logs out of whichever site the provider reports as logged at click time, not one captured
     * when the dialog was opened.
     */
    static final class SiteStatusBtnClickListener implements SiteStatusDialog.ButtonClickListener {
        @Override
        public void onBtnLogoutOfSiteClick() {
            SiteProviderImpl siteProvider = DependencyInjector.getInstance(SiteProviderImpl.class);
            new LogoutOfSiteManually(siteProvider.getLoggedSite()).execute();
        }
    }

    /**
     * Called by MultiServerProvider when a host's login error changes. Only that host's CO section
     * is rebuilt, which adds or removes its error item.
     */
    @Override
    public void onLoginErrorsChange(String server) {
        coMenuTaskExecutor.submit(new RebuildCOMenuTask(server));
    }

    /**
     * Keeps only non-mobile sites. It is used for the manual site login dialog, while the
     * inventory dialog passes no predicate.
     */
    private static class SitePredicate implements Predicate<Site> {
        @Override
        public boolean evaluate(Site site) {
            return !site.isMobile();
        }
    }

    final static class ConnectionStatusHolder {
        int color;
        String text;

        ConnectionStatusHolder(int color, String text) {
            this.color = color;
            this.text = text;
        }
    }

    @Override
    public Class getSubscriberClass() {
        return MainMenuPresenterImpl.class;
    }

    /**
     * Dispatches bus events. Sync-status and notification events are matched by exact class and
     * the rest with instanceof, so subclasses of those reach the same handlers. CO list, name and
     * view-download changes rebuild only the affected host on the CO executor, while a site login
     * rebuilds the top strip directly on the posting thread.
     */
    @Override
    public void onEvent(LanberixEvent event) {
        Class<? extends LanberixEvent> type = event.getClass();
        if (type == ResourcesSyncStatusUpdatedEvent.class) {
            onResourcesSyncStatusUpdatedEvent();

        } else if (event instanceof ApplicationStateEvent) {
            onApplicationStateEvent((ApplicationStateEvent) event);

        } else if (event instanceof CustomObjectListChanged) {
            String server = ((CustomObjectListChanged) event).getServer();
            coMenuTaskExecutor.submit(new RebuildCOMenuTask(server));

        } else if (event instanceof CustomObjectResourceDownloaded) {
            onCustomObjectResourceDownloaded((CustomObjectResourceDownloaded) event);

        } else if (event instanceof NetworkConnectionChangedEvent) {
            Connection connection = ((NetworkConnectionChangedEvent) event).connection;
            connectionTaskExecutor.submit(new RefreshConnectionStatusTask(connection, true));

        } else if (event instanceof LoggedInToSiteEvent) {
            rebuildTopMenu();
            if (mainMenuView != null) {
                mainMenuView.rebuildTopMenu();
            }

        } else if (type == CONotificationEvent.class || type == ScreenNotificationEvent.class) {
            refreshNotifications();

        } else if (type == CONotificationsNotifiedEvent.class) {
            refreshMenuNotificationsCount();

        } else if (type == CustomObjectNameChanged.class) {
            String server = ((CustomObjectNameChanged) event).getServer();
            coMenuTaskExecutor.submit(new RebuildCOMenuTask(server));
        }
    }

    /**
     * Only a downloaded VIEW resource triggers a rebuild, because view sync state decides between
     * progress placeholders and real CO items in makeCOMenu.
     */
    private void onCustomObjectResourceDownloaded(CustomObjectResourceDownloaded event) {
        if (event.resource == CustomObjectResourceDownloaded.Resource.VIEW) {
            coMenuTaskExecutor.submit(new RebuildCOMenuTask(event.server));
        }
    }

    /**
     * Logout, restore, logout start and password change all rebuild every menu. SHIFT_CHANGE only
     * refreshes the shift switch, and any other state is ignored.
     */
    private void onApplicationStateEvent(ApplicationStateEvent event) {
        switch (event.state) {
            case USER_WAS_LOGGED_OUT:
            case USER_WAS_RESTORED:
            case LOGOUT_PROCESS_STARTED:
            case NEED_CHANGE_PASSWORD:
                rebuildMenu();
                break;

            case SHIFT_CHANGE:
                refreshShiftModeItem();
                break;
        }
    }

    /**
     * Sync status is refreshed only while the menu is open.
     */
    private void onResourcesSyncStatusUpdatedEvent() {
        if (mainMenuView != null && mainMenuView.isOpened()) {
            refreshSyncResourcesStatus();
        }
    }

    /**
     * Reads the notification stored under the screen class's hashCode and shows its count, either
     * as a new-sign flag or as a title suffix such as '(3)'. A count of 0, or no notification,
     * clears the suffix to an empty string. Nothing happens when no menu item opens that screen.
     */
    private void refreshNotifications(Class<? extends AboveFragment> responsibleScreen, boolean onlyByNewSign) {
        MainMenuListItem item = findItemByFragment(responsibleScreen);
        if (item == null) {
            return;
        }

        int id = responsibleScreen.hashCode();
        AboveFragment.ScreenNotification notification = (AboveFragment.ScreenNotification) notificationManager.getNotification(id);
        int count = notification == null ? 0 : notification.getCount();

        if (onlyByNewSign) {
            item.withNewSign = count > 0;
        } else {
            item.titleSuffix = count > 0 ? String.format("(%d)", count) : "";
        }
    }

    /**
     * Search order is general, top, managers, utilities, settings, and the first match wins; the
     * CO sections are not searched.
     */
    private MainMenuListItem findItemByFragment(Class<? extends AboveFragment> responsibleScreen) {
        MainMenuListItem item = findItemByFragment(responsibleScreen, mainMenu);
        if (item == null) {
            item = findItemByFragment(responsibleScreen, topMenu);
        }
        if (item == null) {
            item = findItemByFragment(responsibleScreen, managerMenu);
        }
        if (item == null) {
            item = findItemByFragment(responsibleScreen, utilitiesMenu);
        }
        if (item == null) {
            item = findItemByFragment(responsibleScreen, settingsMenu);
        }
        return item;
    }

    private MainMenuListItem findItemByFragment(final Class<? extends AboveFragment> fragment, Collection<MainMenuListItem> menu) {
        return CollectionUtils.find(menu, new MainMenuListItemFragmentPredicate(fragment));
    }

    private static class MainMenuListItemFragmentPredicate implements Predicate<MainMenuListItem> {
        private final Class<? extends AboveFragment> fragment;

        MainMenuListItemFragmentPredicate(Class<? extends AboveFragment> fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean evaluate(MainMenuListItem item) {
            return item != null && item.fragmentClass != null && item.fragmentClass.equals(fragment);
        }
    }

    @Override
    public void updateCONotifications() {
        updateCONotifications(coMenuDefaultHost);
        updateCONotifications(coMenuSecondHost);
        updateCONotifications(coMenuThirdHost);
    }

    @Override
    public void forceMenuItemClick(MainMenuListItem item) {
        onMenuItemClick(item);
    }

    /**
     * Complete means no binary transmission is in RUNNING state and neither the event provider nor
     * the attachments processor is still sending media; both the logout and exit guards use it.
     */
    private boolean isAllBinaryTransmissionsComplete() {
        NetworkManagerImpl networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        for (BinaryTransmission transmission : networkManager.getBinaryTransmissions()) {
            if (transmission.getState() == Transmission.State.RUNNING) {
                return false;
            }
        }

        CustomAttachmentsProcessor attachmentsProcessor = DependencyInjector.getInstance(CustomAttachmentsProcessorImpl.class);
        return !eventProvider.mediaIsSending() && !attachmentsProcessor.mediaIsSending();
    }

    /**
     * The site picked in the autocomplete dialog starts the manual site login.
     */
    private static class MyOnValueChangedListener implements SimpleDialogFragment.OnValueChangedListener {
        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            Site site = (Site) newValue;
            new LoginToSiteManually(site).execute();
        }
    }

    /**
     * Opens the notification panel only when there is at least one nearby custom job; otherwise it
     * shows a warning and stays on the current screen.
     */
    private void onNearbyActivitiesMenuClick() {
        int activeCOCount = DependencyInjector.getInstance(CustomInstanceProviderImpl.class).getNearCustomJobs().size();
        if (activeCOCount > 0) {
            NavigationPage navigationPage = new NavigationPage.Builder().buildForClass(NotificationPanelFragment.class);
            DependencyInjector.getInstance(NavigationManager.class).navigateTo(navigationPage);

        } else {
            String message = DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.no_nearby_activities);
            ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
            toastProvider.showWarning(message);
        }
    }

    /**
     * When logged to a site, shows the status dialog with its logout button. When not logged,
     * manual site login is offered only on shift; off shift it shows an error toast.
     */
    private void onSiteStatusClick() {
        SiteProviderImpl siteProvider = DependencyInjector.getInstance(SiteProviderImpl.class);
        if (siteProvider.isLoggedToSite()) {
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            dialogProvider.show(new SiteStatusDialog(new SiteStatusBtnClickListener()), "site status dialog");

        } else {
            ModeProviderImpl modeProvider = DependencyInjector.getInstance(ModeProviderImpl.class);
            if (!modeProvider.isOnShift()) {
                String errorMessage = DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.error_site_login_of_shift);
                DependencyInjector.getInstance(ToastProviderImpl.class).showError(errorMessage);
            } else {
                showLoginToSiteManuallyDialog();
            }
        }
    }

    private void showLoginToSiteManuallyDialog() {
        SimpleDialogFragment dialog = makeBaseSiteDialog(new SitePredicate())
                .setTitle(DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.dialog_title_enter_site))
                .setOnValueChangedListener(new MyOnValueChangedListener())
                .build();
        DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
        dialogProvider.show(dialog, "site login manually dialog");
    }

    /**
     * Shared site picker: an autocomplete over the default host's Site values that accepts only
     * suggested values, with OK and Cancel buttons. A null predicate keeps every site.
     */
    private SimpleDialogFragment.Builder makeBaseSiteDialog(Predicate<Site> predicate) {
        L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        return DialogFragmentBuilderFactory.createAutocomplete(multiServerProvider.getDefaultHost(), Site.class)
                .setPredicate(predicate)
                .allowValuesOnlyFromAutoComplete()
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok));
    }

    private void showSelectSiteInventoryDialog() {
        SimpleDialogFragment dialog = makeBaseSiteDialog(null)
                .setTitle(DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.select_site))
                .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        Site site = (Site) newValue;
                        new OpenInventoryTask(site).execute();
                    }
                }).build();
        DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
        dialogProvider.show(dialog, "site login manually dialog");
    }

    private void showSupportDialog() {
        SimpleDialogFragment supportDialog = new SupportDialogFragment();
        DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
        dialogProvider.show(supportDialog, "support_dialog");
    }

    private void showExitDialog() {
        showAreYouSureDialog(new ExitClickListener());
    }

    private void showLogoutDialog() {
        showAreYouSureDialog(new LogoutClickListener());
    }

    /**
     * Shows the yes/no dialog only when a MainActivity is registered with the injector; otherwise
     * the click does nothing. Yes dismisses the dialog before calling the listener, so the
     * progress task starts with the dialog already gone.
     */
    private void showAreYouSureDialog(final CustomViewDialogFragment.OnButtonListener listener) {
        if (DependencyInjector.containsSingleton(MainActivity.class)) {
            MainActivity context = DependencyInjector.getInstance(MainActivity.class);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_are_you_sure, null);
            AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialogView.findViewById(R.id.btn_no).setOnClickListener(v -> dialog.dismiss());
            dialogView.findViewById(R.id.btn_yes).setOnClickListener(v -> {
                dialog.dismiss();
                listener.onPositiveClick();
            });
            dialog.show();
        }
    }

    /**
     * Hands the CO open over to the UI thread through MainActivity.runOnUI. Without a registered
     * activity nothing opens, and failures are logged rather than thrown to the caller.
     */
    private void onCOMenuItemClick(final String server, final int id) {
        try {
            if (DependencyInjector.currentSingletons().containsKey(MainActivity.class)) {
                MainActivity mainActivity = (MainActivity) DependencyInjector.currentSingletons().get(MainActivity.class);
                mainActivity.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        onCOMenuItemClickCurThread(server, id);
                    }
                });
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Runs on the UI thread. A CO missing locally is ignored with a trace log, and offline with no
     * offline support an error toast is shown; otherwise the CO opens through CONavigationHelper.
     */
    private void onCOMenuItemClickCurThread(String server, int id) {
        COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        if (!coProvider.containsCOLocally(id, server)) {
            log.toTrace(String.format("CO menu clicked, but CO is not presented locally, id: %d", id));
            return;
        }

        NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        if (!networkManager.isInternetAvailable() && !coProvider.canBeOpenedInOffline(id, server)) {
            String message = DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.co_warning_no_local_data);
            DependencyInjector.getInstance(ToastProviderImpl.class).showError(message);
        } else {
            CONavigationHelper.openCustomObject(server, id);
        }
    }

}
