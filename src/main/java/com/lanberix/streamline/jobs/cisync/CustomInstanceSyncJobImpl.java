package com.lanberix.streamline.jobs.cisync;

import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.COMapRecordsDownloader;
import com.lanberix.streamline.co.delegates.COMapRecordsDownloaderImpl;
import com.lanberix.streamline.co.delegates.CustomSyncExecutor;
import com.lanberix.streamline.co.delegates.CustomSyncExecutorImpl;
import com.lanberix.streamline.co.delegates.CustomUsersSyncExecutor;
import com.lanberix.streamline.co.delegates.CustomUsersSyncExecutorImpl;
import com.lanberix.streamline.co.delegates.OldAttachmentsFilesSender;
import com.lanberix.streamline.co.delegates.OldAttachmentsFilesSenderImpl;
import com.lanberix.streamline.co.delegates.SyncReferencesDelegate;
import com.lanberix.streamline.co.delegates.SyncReferencesDelegateDeprecated;
import com.lanberix.streamline.co.delegates.VisibleViewsSynchroniser;
import com.lanberix.streamline.co.delegates.VisibleViewsSynchroniserImpl;
import com.lanberix.streamline.co.managers.JournalManager;
import com.lanberix.streamline.co.managers.JournalManagerImpl;
import com.lanberix.streamline.co.providers.ActivityDashboardProvider;
import com.lanberix.streamline.co.providers.ActivityDashboardProviderImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFormProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.entities.SentInstanceData;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.ext.CustomInstancesUpdate;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.data.job.JobManager;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.usecase.JsJobsScheduler;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Background job that syncs custom object records for every available host. Dependencies are
 * looked up again on each run, and every network step is preceded by canSync(), so a logout, lost
 * connection or APK download stops the run between steps.
 */
@Global
public class CustomInstanceSyncJobImpl implements CustomInstanceSyncJob {

    private static final String MAP_VIEW_CACHE_MODEL_ALIAS = "map_view_cache";
    private static final String SYS_MC_SCHEDULER_TASKS_MODEL_ALIAS = "sys_mc_scheduled_tasks";
    private static final String CUSTOM_SYNC_MODEL_ALIAS = "mc_custom_sync";
    private static final String KEY_BG_SYNC_INTERVAL = "custom_record_background_update_interval";
    private static final String KEY_BG_ITERATIONS_COUNT_PREFIX = "ci_bg_sync_iterations_count";
    private static final String KEY_STORED_CI_UPDATES_PREFIX = "ci_bg_sync_stored_updates";
    private static final String KEY_CO_SYNC = "co_sync";
    private static final String KEY_CO_META_CACHE = "settingCoMetaCache";

    private static final Logger log = LoggerFactory.getLogger(CustomInstanceSyncJobImpl.class);

    private COProvider coProvider;
    private MultiServerProvider multiServerProvider;
    private CustomInstanceProvider instanceProvider;
    private CustomFormProvider customFormProvider;
    private ConfigProvider configProvider;
    private NetworkManager networkManager;
    private UserProvider userProvider;
    private UpdateAppManager updateManager;
    private L10NProvider l10n;
    private JournalManager journalManager;
    private LanberixEventBus eventBus;
    private VisibleViewsSynchroniser viewsSynchroniser;
    private ActivityDashboardProvider activityDashboardProvider;
    private DeviceManager deviceManager;
    private CustomSyncExecutor customSyncExecutor;
    private RepositoryProvider repositoryProvider;
    private JsJobsScheduler jsJobsScheduler;
    private COMapRecordsDownloader coMapRecordsDownloader;
    private JobManager jobManager;
    private OldAttachmentsFilesSender oldAttachmentsFilesSender;
    private CustomUsersSyncExecutor customUsersSyncExecutor;

    /**
     * Runs one sync pass. Users sync (CO2 only) comes first, then records, then custom sync and,
     * for CO1 only, the JS jobs. Each later step rechecks that the user is online. Any exception
     * is logged and swallowed, and the main menu status is refreshed even on failure.
     */
    @Override
    public void execute() {
        // Must run before canSync(), which reads the providers that init() assigns.
        init();
        if (!canSync()) {
            log.toDebug("Ignore CI sync iteration");
            return;
        }
        try {
            if (ConfigHelper.isCo2(configProvider) && isUserOnline()) customUsersSyncExecutor.sync();
            sync();
            if (isUserOnline()) customSyncExecutor.sync();
            if (isUserOnline() && ConfigHelper.isCo1(configProvider)) jsJobsScheduler.executeAsync();
        } catch (Exception ex) {
            log.toError(ex);
        } finally {
            updateSyncStatusInMainMenu();
            log.toDebug("Finally CI sync");
        }
    }

    private void init() {
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        customFormProvider = DependencyInjector.getInstance(CustomFormProvider.class);
        updateManager = DependencyInjector.getInstance(UpdateAppManager.class);
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        journalManager = DependencyInjector.getInstance(JournalManagerImpl.class);
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        coMapRecordsDownloader = DependencyInjector.getInstance(COMapRecordsDownloaderImpl.class);
        multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        viewsSynchroniser = DependencyInjector.getInstance(VisibleViewsSynchroniserImpl.class);
        activityDashboardProvider = DependencyInjector.getInstance(ActivityDashboardProviderImpl.class);
        customSyncExecutor = DependencyInjector.getInstance(CustomSyncExecutorImpl.class);
        customUsersSyncExecutor = DependencyInjector.getInstance(CustomUsersSyncExecutorImpl.class);
        JobsProvider jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        jsJobsScheduler = jobsProvider.getJsJobsScheduler();
        jobManager = jobsProvider.getJobManager();
        oldAttachmentsFilesSender = DependencyInjector.getInstance(OldAttachmentsFilesSenderImpl.class);
        repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
    }

    private void sync() {
        for (String serverId : multiServerProvider.getAllAvailableHosts()) {
            log.toDebug(String.format(Locale.US, "Start sync CI for %s", serverId));

            oldAttachmentsFilesSender.checkFilesSentForSentAttachments(serverId);

            // The old mechanism fully handles this host and then skips to the next one. It never
            // touches the stored updates or the background iteration counter.
            if (needUseOldSyncMechanism()) {
                syncMetaAndInstances_Deprecated(serverId);
                syncCOMapRecords(serverId);
                if (ConfigHelper.isCo1(configProvider)) {
                    syncActivityDashboard();
                }
                log.toDebug(String.format(Locale.US, "End sync CI for %s", serverId));
                continue;
            }
            try {
                List<CustomInstancesUpdate> list = instanceProvider.getLastUpdates(serverId);

                StreamlineApplication streamlineApplication = StreamlineApplication.Companion.getInstance();
                String key = getBgIterationsCountKey(serverId);
                // The iteration counter grows only while the app is not visible, so a visible app
                // syncs on every run.
                if (streamlineApplication == null || !streamlineApplication.isVisible()) {
                    int bgIterationsCount = configProvider.getIntBy(key);
                    configProvider.putInt(key, ++bgIterationsCount);
                    if (needIgnoreSyncIteration(serverId)) {
                        // The skipped iteration's updates are saved so the next real iteration
                        // still sees every object that changed in between.
                        saveLastUpdates(serverId, list);
                        log.toDebug("Application invisible, ignore CI sync iteration");
                        return;
                    }
                }
                // Reached when the app is visible or enough background iterations have passed. The
                // count starts again from zero.
                configProvider.putInt(key, 0);
                configProvider.putLong("last_co_instances_sync_start_time", deviceManager.getCurrentRealDate().getTime());
                // Updates saved by skipped iterations are merged in, and fresh ones take
                // precedence for the same object id.
                list = mergeWithStored(serverId, list);
                syncInstances(serverId, list);
                syncMapViews(serverId);
                syncReferences(serverId, list);
            } catch (Exception ex) {
                log.toError(ex);
            }
            // Runs even when the block above threw, for example when syncReferences propagated an
            // exception.
            syncCOMapRecords(serverId);
            if (ConfigHelper.isCo1(configProvider)) {
                syncActivityDashboard();
            }
        }

        log.toDebug("End CI sync");
    }

    private void syncMapViews(String server) {
        if (!canSync()) return;
        List<CustomObject> customs = coProvider.getLocalCOList(server);
        Collections.sort(customs, COComparators.objectsByOrder());
        for (CustomObject customObject : customs) {
            if (!canSync()) break;
            if (!canSyncInstancesFor(server, customObject)) continue;
            buildCOMetaQuietly(server, customObject);
            if (!canSync()) break;
            log.toTrace(String.format(Locale.US, "Start sync map views for CO: %s", customObject.getName()));
            viewsSynchroniser.syncMapViews(server, customObject);
        }
    }

    private String getBgIterationsCountKey(String serverId) {
        return String.format(Locale.US, "%s_%s", KEY_BG_ITERATIONS_COUNT_PREFIX, serverId);
    }

    /**
     * Decides whether a background iteration is too early. A non-positive background interval
     * disables skipping. Example: a background interval of 30 and a sync interval of 10 give
     * ceil(3.0) = 3, so runs 1 and 2 are skipped and run 3 syncs. The count is incremented before
     * this check.
     */
    private boolean needIgnoreSyncIteration(String serverId) {
        int backgroundSyncInterval = configProvider.getIntBy(KEY_BG_SYNC_INTERVAL);
        if (backgroundSyncInterval <= 0) return false;

        int syncInterval = ConfigHelper.getCustomInstancesSyncIntervalInMinutes(configProvider);
        int iterationsCount = configProvider.getIntBy(getBgIterationsCountKey(serverId), 0);
        log.toTrace(String.format(Locale.US, "BG CI sync iterations count is %d", iterationsCount));
        // The 1f factor forces floating division so that ceil rounds up. Example: 25 / 10 gives
        // 2.5, which becomes 3 rather than 2.
        double needSyncIterations = Math.ceil(backgroundSyncInterval * 1f / syncInterval);
        log.toTrace(String.format(Locale.US, "Need sync iterations count is %s", needSyncIterations));
        return iterationsCount < needSyncIterations;
    }

    /**
     * Adds the given updates to those already stored for the host, kept as a JSON array under a
     * per-host key. Duplicates collapse only as far as CustomInstancesUpdate equality treats them
     * as equal.
     */
    private void saveLastUpdates(String serverId, List<CustomInstancesUpdate> updates) {
        String key = getStoredUpdatesKey(serverId);
        String updatesJSON = configProvider.getStringBy(key);
        HashSet<CustomInstancesUpdate> updatesSet;
        if (TextUtils.isEmpty(updatesJSON)) {
            updatesSet = new HashSet<>(updates.size());
        } else {
            CustomInstancesUpdate[] storedUpdates = Converter.fromJSON(CustomInstancesUpdate[].class, updatesJSON);
            updatesSet = new HashSet<>(Arrays.asList(storedUpdates));
        }
        updatesSet.addAll(updates);

        updatesJSON = Converter.toJSON(new ArrayList<>(updatesSet));
        configProvider.putString(key, updatesJSON);
    }

    private String getStoredUpdatesKey(String serverId) {
        return String.format(Locale.US, "%s_%s", KEY_STORED_CI_UPDATES_PREFIX, serverId);
    }

    /**
     * Returns the given list unchanged when nothing is stored. Otherwise the result holds one
     * entry per coID, with the given updates overwriting stored ones. SparseArrayCompat keeps keys
     * sorted, so the result is ordered by ascending coID.
     */
    private List<CustomInstancesUpdate> mergeWithStored(String serverId, List<CustomInstancesUpdate> updates) {
        String key = getStoredUpdatesKey(serverId);
        String updatesJSON = configProvider.getStringBy(key);
        if (TextUtils.isEmpty(updatesJSON)) return updates;

        CustomInstancesUpdate[] storedUpdates = Converter.fromJSON(CustomInstancesUpdate[].class, updatesJSON);
        SparseArrayCompat<CustomInstancesUpdate> map = new SparseArrayCompat<>(storedUpdates.length);
        for (CustomInstancesUpdate storedUpdate : storedUpdates) {
            map.put(storedUpdate.coID, storedUpdate);
        }
        for (CustomInstancesUpdate update : updates) {
            map.put(update.coID, update);
        }
        List<CustomInstancesUpdate> resultList = new ArrayList<>(map.size());
        for (int i = 0; i < map.size(); i++) {
            resultList.add(map.valueAt(i));
        }
        return resultList;
    }

    /**
     * Only the last decimal digit of the "co_sync" setting counts. Example: 21 gives 1, the new
     * mechanism. 12 gives 2, which uses the new mechanism only when the CO meta cache setting is
     * on. Any other digit selects the old mechanism.
     */
    private boolean needUseOldSyncMechanism() {
        int co = configProvider.getIntBy(KEY_CO_SYNC);
        co = co % 10;
        if (co == 1) return false;
        if (co == 2) return !configProvider.getBoolBy(KEY_CO_META_CACHE);
        return true;
    }

    /**
     * Has a side effect. When sync is not allowed, every host is switched to WAITING_FOR_SYNC, so
     * a status left at SYNC_IN_PROGRESS is cleared by the next failed check.
     */
    private boolean canSync() {
        boolean canSync = isUserOnline() && !instanceProvider.isOfflineEditedInstancesSyncRunning();
        if (!canSync) {
            for (String serverId : multiServerProvider.getAllAvailableHosts()) {
                notifyCORecordsWaitingForSync(serverId);
            }
        }
        return canSync;
    }

    /**
     * An APK download in progress counts as offline, so record sync waits for it.
     */
    private boolean isUserOnline() {
        return userProvider.hasLoggedUser() &&
                !userProvider.isLogoutInProgress() &&
                networkManager.isInternetAvailable() &&
                !updateManager.isNewAPKDownloading();
    }

    /**
     * Local work goes first: offline-edited instances, then instances being edited on a view, are
     * sent before server changes are pulled. Objects are processed in their configured order.
     */
    private void syncInstances(String server, List<CustomInstancesUpdate> updates) {
        List<CustomObject> customs = coProvider.getLocalCOList(server);
        Collections.sort(customs, COComparators.objectsByOrder());
        instanceProvider.syncOfflineEditedInstances(server, customs);
        for (CustomObject customObject : customs) {
            syncEditingOnView(server, customObject);
        }

        Map<Integer, CustomInstancesUpdate> instancesUpdatesByCOId = CollectionUtils.associateBy(updates, it -> it.coID);

        for (CustomObject customObject : customs) {
            if (!canSync()) return;

            CustomInstancesUpdate update = instancesUpdatesByCOId.get(customObject.getId());
            if (update == null || !canSyncInstancesFor(server, customObject)) {
                continue;
            }

            // An object is resynced when either the server update time or the instance count
            // differs from the local values. A count change alone, such as a deletion, also
            // triggers it.
            boolean needSyncInstances = coProvider.getInstancesUpdateTime(customObject, server) != update.time
                    || coProvider.getInstancesCount(customObject, server) != update.count;

            if (needSyncInstances) {
                // The stored local update time is passed as the lower bound, so only changes since
                // the previous sync are requested. It is read before saveUpdateStatus overwrites
                // it.
                syncInstances(server, customObject, coProvider.getInstancesUpdateTime(customObject, server));
                markRelatedAttrsUnreliableFor(server, customObject.getId());
            }

            // The server's time and count are saved even when no resync was needed, so the next
            // comparison uses them.
            coProvider.saveUpdateStatus(customObject, update.time, update.count, server);
        }
    }

    private void markRelatedAttrsUnreliableFor(String server, int coId) {
        repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(server, coId);
    }

    /**
     * The order matters. The exclusion list overrides everything, the custom sync and scheduled
     * tasks models are always synced, and the map view cache is never synced here. Only the
     * remaining objects pay for building a JS environment to evaluate visibility.
     */
    private boolean canSyncInstancesFor(String server, CustomObject customObject) {
        if (isExcludedFromSync(customObject)) {
            return false;
        }

        if (customObject.getAlias().equals(CUSTOM_SYNC_MODEL_ALIAS)) {
            return true;
        }

        if (customObject.getAlias().equals(SYS_MC_SCHEDULER_TASKS_MODEL_ALIAS)) {
            return true;
        }

        if (customObject.getAlias().equals(MAP_VIEW_CACHE_MODEL_ALIAS)) {
            return false;
        }

        if (activityDashboardProvider.isActivityLogsObject(customObject)) {
            return true;
        }

        JSEnvironment environment = JSEnvironmentHelper.makeForCO(server, customObject);
        boolean modelIsHidden = coProvider.isCOHidden(customObject, environment, server);
        if (modelIsHidden) {
            // The environment is released on both paths before returning.
            environment.release();
            return false;
        }
        environment.release();

        return true;
    }

    /**
     * Each instance is sent at low priority and without view resync. A StatusException on one
     * instance is logged and the loop moves on to the next. The loop stops as soon as sync is no
     * longer allowed.
     */
    private void syncEditingOnView(String serverId, CustomObject customObject) {
        List<CustomInstance> editingOnView = instanceProvider.queryForEditingOnView(serverId, customObject.getId());
        if (editingOnView.isEmpty()) {
            return;
        }

        log.toTrace(String.format(Locale.US, "Sync editing on view, server '%s', co id '%d' size: %d", serverId, customObject.getId(), editingOnView.size()));
        for (CustomInstance customInstance : editingOnView) {
            SentInstanceData sentInstanceData = SentInstanceData.from(serverId, customInstance)
                    .withLowPriority(true)
                    .syncViews(false);
            try {
                if (customInstance.isNew()) {
                    instanceProvider.createInstanceOnServer(sentInstanceData);
                } else {
                    instanceProvider.updateInstanceOnServer(sentInstanceData);
                }
            } catch (StatusException e) {
                log.toError(e);
            }

            if (!canSync()) {
                return;
            }
        }
    }

    /**
     * Pulls instances changed since the given date and applies deletions to the local view
     * headers. It then merges calendar view instances and loads related records for the result.
     */
    private void syncInstances(String serverId, CustomObject customObject, long date) {
        if (isExcludedFromSync(customObject)) {
            return;
        }

        buildCOMetaQuietly(serverId, customObject);

        if (!canSync()) return;

        log.toTrace(String.format(Locale.US, "Start sync instances for CO: %s with filters", customObject.getName()));

        try {
            notifyCORecordsSyncInProgress(serverId, customObject);

            List<CustomInstance> syncedInstances = instanceProvider.getUpdateInstancesByDateV2(serverId, customObject.getId(), date, "up", null, false);

            List<Integer> deletedInstances = new ArrayList<>();

            // CO1 asks the server which of the local positive ids were deleted. Otherwise
            // deletions are requested only for an incremental sync (date > 0), so a full load with
            // date 0 skips that call.
            if (ConfigHelper.isCo1(configProvider)) {
                List<Integer> instancesIdsToCheck = instanceProvider.getAllInstancesIds(serverId, customObject.getId());
                CollectionUtils.filter(instancesIdsToCheck, COPredicates.ONLY_POSITIVE);
                deletedInstances = getDeletedInstancesFromServer(serverId, customObject, date, instancesIdsToCheck);
            } else if (date > 0) {
                deletedInstances = instanceProvider.getDeletedInstancesByDateV2(serverId, customObject.getId(), date, "up");
            }

            // Makes a modifiable copy, because the failure fallback in
            // getDeletedInstancesFromServer is an immutable empty list.
            deletedInstances = new ArrayList<>(deletedInstances);

            instanceProvider.updateViewHeaders(serverId, customObject, syncedInstances, deletedInstances, true);

            // When scheduled task records are deleted, the job registered under each deleted
            // record id is cancelled.
            if (customObject.getAlias().equals(SYS_MC_SCHEDULER_TASKS_MODEL_ALIAS) && !deletedInstances.isEmpty()) {
                for (Integer instanceCiId : deletedInstances) {
                    jobManager.cancelIfStarted(instanceCiId, -1);
                }
            }

            List<CustomInstance> calendarInstances = viewsSynchroniser.syncCalendarViews(serverId, customObject);
            for (CustomInstance calendarInstance : calendarInstances) {
                // Calendar instances are added only when not already present by equals, so
                // journaling and related sync see each instance once.
                if (!syncedInstances.contains(calendarInstance)) {
                    syncedInstances.add(calendarInstance);
                }
            }

            notifyCORecordsWaitingForSync(serverId);

            journalManager.onHaveNewSyncedInstances(serverId, customObject, syncedInstances);
            findAndSyncRelatedInstances(serverId, customObject, syncedInstances);
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    /**
     * Reads the "model_sync_exclude" set and matches on the object alias. An empty set excludes
     * nothing.
     */
    private boolean isExcludedFromSync(CustomObject customObject) {
        Set<String> excludeList = configProvider.getStringSetBy("model_sync_exclude", true);
        final boolean excluded = !excludeList.isEmpty() && excludeList.contains(customObject.getAlias());
        if (excluded) {
            log.toDebug(String.format(Locale.US, "isExcludedFromSync for '%s' (alias: '%s'): excluded=%s, excludeList=%s",
                    customObject.getName(),
                    customObject.getAlias(),
                    excluded,
                    excludeList));
        }
        return excluded;
    }

    /**
     * A failed server check is logged and treated as "nothing deleted", so the instance sync
     * continues instead of aborting.
     */
    private List<Integer> getDeletedInstancesFromServer(String serverId, CustomObject customObject, long date, List<Integer> instancesIdsToCheck) throws StatusException {
        List<Integer> deletedInstances;
        try {
            deletedInstances = instanceProvider.getDeletedInstancesByDate(serverId, customObject.getId(), date, "up", instancesIdsToCheck);
        } catch (StatusException e) {
            log.toError(e);
            deletedInstances = Collections.emptyList();
        }
        return deletedInstances;
    }

    /**
     * Meta build failures are logged and not thrown, so one broken object does not stop syncing of
     * the others.
     */
    private void buildCOMetaQuietly(String serverId, CustomObject customObject) {
        try {
            coProvider.tryToBuildCO(customObject.getId(), serverId);
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Old mechanism: for every visible, non-excluded object it builds meta, sends edits made on
     * views, and pulls grid and map views. The checks between steps let a lost connection stop the
     * loop early.
     */
    private void syncMetaAndInstances_Deprecated(String serverId) {
        if (!canSync()) {
            return;
        }

        List<CustomObject> customs = coProvider.getLocalCOList(serverId);
        Collections.sort(customs, COComparators.objectsByOrder());

        instanceProvider.syncOfflineEditedInstances(serverId, customs);

        for (CustomObject customObject : customs) {
            if (!canSync()) break;
            if (!canSyncInstancesFor(serverId, customObject)) {
                continue;
            }

            buildCOMetaQuietly(serverId, customObject);
            if (!canSync()) break;
            log.toTrace(String.format(Locale.US, "Start sync instances for CO: %s", customObject.getName()));

            syncEditingOnView(serverId, customObject);
            if (!canSync()) break;

            syncInstances_Deprecated(serverId, customObject);
        }

        // Reported even when the loop stopped early.
        notifyCORecordsSyncCompleted(serverId);
    }

    private void syncInstances_Deprecated(String server, CustomObject customObject) {
        if (isExcludedFromSync(customObject)) {
            return;
        }

        notifyCORecordsSyncInProgress(server, customObject);
        List<CustomInstance> syncedInstances = viewsSynchroniser.syncGridViews(server, customObject);
        viewsSynchroniser.syncMapViews(server, customObject);
        notifyCORecordsWaitingForSync(server);

        journalManager.onHaveNewSyncedInstances(server, customObject, syncedInstances);

        findAndSyncRelatedInstances(server, customObject, syncedInstances);

        // A new delegate is created for each object.
        SyncReferencesDelegateDeprecated delegate = new SyncReferencesDelegateDeprecated();
        delegate.syncReferences(server, customObject);
    }

    /**
     * Загрузка данных для таблиц, связанных с синхронизированными записями.
     *
     * @param server       host.
     * @param customObject синхронизируемая таблица.
     * @param instances    синхронизированные записи.
     */
    private void findAndSyncRelatedInstances(String server,
                                             CustomObject customObject,
                                             List<CustomInstance> instances) {
        if (!canSync()) return;

        for (CustomInstance instance : instances) {
            if (!canSync()) continue;

            JSEnvironment environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(server, customObject, instance);
            CustomForm syncedForm;
            try {
                syncedForm = customFormProvider.getFirstAllowedForm(server, environment, customObject.getId());
            } finally {
                environment.release();
            }
            if (syncedForm == null) {
                log.toError(String.format(Locale.US, "No one allowed form, cannot sync related instances for instance %s", instance));
                continue;
            }

            for (CustomRelatedDynamicCount dynamicRelated : instance.getRelatedParameters()) {
                for (CustomRelatedItem formRelated : syncedForm.relatedList) {
                    // A related list is synced only when its id also appears on the instance's
                    // first allowed form with a positive count.
                    if (dynamicRelated.id != formRelated.id || dynamicRelated.count <= 0) continue;
                    try {
                        CustomObject related = coProvider.getCustomBy(formRelated.coID, server);
                        if (related == null) {
                            log.toError(String.format(Locale.US, "CO not found in DB, id: %d", formRelated.coID));
                            continue;
                        }

                        if (!canSyncInstancesFor(server, related)) {
                            log.toDebug(String.format(Locale.US, "Skip sync for excluded related CO: %s", related.getAlias()));
                            continue;
                        }

                        notifyCORecordsSyncInProgress(server, related);

                        CustomViewHeader relatedViewHeader = instanceProvider.syncRelatedInstancesFromServer(server,
                                dynamicRelated.id,
                                instance.getCoID(),
                                formRelated.coID,
                                instance.getCiID(),
                                null,
                                0);

                        // The local count is replaced with the server's count, and the header is
                        // stored with the instance.
                        dynamicRelated.count = relatedViewHeader.count;
                        dynamicRelated.relatedViewHeader = relatedViewHeader;
                        instanceProvider.saveRelatedParameters(instance);

                        notifyCORecordsWaitingForSync(server);
                    } catch (StatusException e) {
                        log.toError(e);
                        // Status goes back to waiting on failure as well, so the UI does not
                        // remain in progress.
                        notifyCORecordsWaitingForSync(server);
                    }
                    // After the first matching form item, whether it succeeded or not, the next
                    // related parameter is processed.
                    break;
                }
            }
        }
    }

    private void notifyCORecordsWaitingForSync(String serverId) {
        notifyAboutCORecordsSyncStatus(serverId, SyncStatus.WAITING_FOR_SYNC, l10n.getStringFor(R.string.co_records));
    }

    private void notifyAboutCORecordsSyncStatus(String serverId, SyncStatus status, String message) {
        ResourceUpdateStatus updateStatus = new ResourceUpdateStatus(serverId, Resource.CO_RECORDS, status);
        updateStatus.message = message;
        ResourceUpdateStatusEvent statusEvent = new ResourceUpdateStatusEvent(this, updateStatus);
        eventBus.post(statusEvent);
    }

    private void notifyCORecordsSyncInProgress(String serverId, CustomObject customObject) {
        String message = l10n.getStringFor(R.string.co_records_prefix) + customObject.getName();
        notifyAboutCORecordsSyncStatus(serverId, SyncStatus.SYNC_IN_PROGRESS, message);
    }

    private void notifyCORecordsSyncCompleted(String serverId) {
        notifyAboutCORecordsSyncStatus(serverId, SyncStatus.SYNC_COMPLETED, l10n.getStringFor(R.string.co_records));
    }

    /**
     * Unlike the other steps, tryToBuildCO here is not wrapped. Its exceptions reach sync(), which
     * logs them and moves on to map records for the host.
     */
    private void syncReferences(String serverId, List<CustomInstancesUpdate> updates) throws Exception {
        List<CustomObject> customs = coProvider.getLocalCOList(serverId);
        Collections.sort(customs, COComparators.objectsByOrder());

        if (!canSync()) return;

        SyncReferencesDelegate syncReferencesDelegate = new SyncReferencesDelegate(updates);

        for (CustomObject customObject : customs) {
            if (!canSync()) return;
            if (isExcludedFromSync(customObject)) continue;

            JSEnvironment environment = JSEnvironmentHelper.makeForCO(serverId, customObject);
            if (!coProvider.isCOHidden(customObject, environment, serverId)) {
                coProvider.tryToBuildCO(customObject.getId(), serverId);
                log.toTrace(String.format(Locale.US, "Sync references for co %s", customObject.getAlias()));
                syncReferencesDelegate.syncReferences(customObject);
            }
            environment.release();
        }

        notifyCORecordsSyncCompleted(serverId);
    }

    private void syncCOMapRecords(String serverId) {
        if (canSync()) {
            coMapRecordsDownloader.downloadRecordsPortion(serverId);
        }
    }

    /**
     * Each dashboard step has its own online check and error handling, so one failing call does
     * not prevent the next.
     */
    private void syncActivityDashboard() {
        if (canSync()) {
            try {
                activityDashboardProvider.syncTrackerActivities();
            } catch (StatusException e) {
                log.toError(e);
            }
        }
        if (canSync()) {
            try {
                activityDashboardProvider.syncActivityLogs();
            } catch (StatusException e) {
                log.toError(e);
            }
        }
        if (canSync()) {
            try {
                activityDashboardProvider.syncScheduler();
            } catch (StatusException e) {
                log.toError(e);
            }
        }
    }

    private void updateSyncStatusInMainMenu() {
        // The presenter is refreshed only if it already exists, so a background run does not
        // create it.
        if (DependencyInjector.containsSingleton(MainMenuPresenterImpl.class)) {
            try {
                MainMenuPresenter mainMenuPresenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
                mainMenuPresenter.refreshSyncResourcesStatus();
            } catch (Exception e) {
                LoggerFactory.getLogger(CustomInstanceSyncJobImpl.this.getClass()).toError(e);
            }
        }
    }
}
