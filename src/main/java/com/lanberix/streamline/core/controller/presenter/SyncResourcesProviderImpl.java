/*
 * Tracks per-server sync progress for every resource and turns it into UI text, icons and a
 * display list. initialize builds a waiting entry per host and resource (USERS excluded), creates
 * the reusable change event and subscribes to ResourceUpdateStatusEvent. Each such event updates
 * the matching entry, times the run with a stopwatch, and posts ResourcesSyncStatusUpdatedEvent.
 * It then queues a database save on a single background thread. restoreState reloads saved rows
 * and posts the same event, so initialize has to run first for that event object to exist.
 * canShowToUser filters every aggregate and list by feature, engine version and primary host.
 */
package com.lanberix.streamline.core.controller.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DebugInfoManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DebugInfoManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;
import com.lanberix.streamline.events.ResourcesSyncStatusUpdatedEvent;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.stopwatch.MeasuredAction;
import com.lanberix.streamline.utils.stopwatch.Stopwatch;
import com.lanberix.streamline.utils.stopwatch.StopwatchFactory;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Global
public class SyncResourcesProviderImpl implements SyncResourcesProvider, LanberixEventSubscriber {

    /**
     * Logger is keyed on the interface class rather than this implementation.
     */
    private static final Logger log = LoggerFactory.getLogger(SyncResourcesProvider.class);

    @Dependency
    protected Context context;

    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    @Dependency(type = DebugInfoManagerImpl.class)
    protected DebugInfoManager debugInfoManager;

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    @Dependency(type = COProviderImpl.class)
    protected COProvider coProvider;

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    @Dependency(type = CustomPrivilegeProviderImpl.class)
    protected CustomObjectPrivilegeProvider privilegeProvider;

    /**
     * One instance created in initialize and posted on every change; listeners get no payload
     * beyond the provider itself.
     */
    protected ResourcesSyncStatusUpdatedEvent resourcesSyncStatusUpdatedEvent;

    /**
     * Measures one background sync: started by any in-progress update, stopped once no entry of
     * the updated server is in progress.
     */
    protected final Stopwatch stopwatch;

    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
    /**
     * Host to its list of statuses. The LinkedHashMap keeps host insertion order for display, but
     * restoreState swaps in a HashMap, after which host order is not kept.
     */
    protected Map<String, List<ResourceStatus>> resourceStatuses;

    /**
     * Localized aggregate labels, loaded in initialize and returned by getStatus.
     */
    protected String statusOngoing;
    protected String statusCompleted;
    protected String statusWaiting;

    /**
     * One thread, so queued save tasks run one at a time in submit order.
     */
    private ExecutorService saveTasksExecutor;

    public SyncResourcesProviderImpl() {
        resourceStatuses = new LinkedHashMap<String, List<ResourceStatus>>(3);
        saveTasksExecutor = Executors.newFixedThreadPool(1);
        stopwatch = StopwatchFactory.createStopwatch(MeasuredAction.BG_SYNC);
    }

    /**
     * Synchronized with restoreState, clear and the save snapshot so the map is not rebuilt while
     * another of them reads it. Any previous entries are discarded.
     */
    public synchronized void initialize() {
        log.toDebug("Initialize resources sync statuses");
        resourcesSyncStatusUpdatedEvent = new ResourcesSyncStatusUpdatedEvent(this);
        resourceStatuses.clear();

        statusWaiting = l10n.getStringFor(R.string.waiting_for_sync);
        statusCompleted = l10n.getStringFor(R.string.completed_lower_case);
        statusOngoing = l10n.getStringFor(R.string.in_progress);

        final Resource[] resources = Resource.values();

        for (String host : serverProvider.getAllAvailableHosts()) {
            // Sized for every resource even though USERS is left out below.
            resourceStatuses.put(host, new ArrayList<ResourceStatus>(Resource.values().length));
            for (Resource resource : resources) {
                final InitialResourceStatus resourceStatus = new InitialResourceStatus(host, resource);
                // USERS sync status is never listed
                if (resourceStatus.getResource() != Resource.USERS) {
                    if (resourceStatus.getResource() == Resource.SITES) {
                        log.toDebug("Test res init " + resourceStatus);
                    }
                    resourceStatuses.get(host).add(resourceStatus);
                }
            }
        }

        // Subscribes only after the lists exist, because onEvent ignores updates while the map is
        // empty.
        eventBus.listenEvent(this, ResourceUpdateStatusEvent.class);
    }

    /**
     * Precedence is in progress, then waiting, then completed, over visible entries of all hosts.
     * For example, host A with SETTINGS waiting and host B with CO_RECORDS in progress gives the
     * ongoing label. The first in-progress entry ends both loops, since nothing can outrank it.
     */
    public String getStatus() {
        boolean inProgress = false;
        boolean notCompleted = false;
        for (String host : resourceStatuses.keySet()) {
            final List<ResourceStatus> statuses = resourceStatuses.get(host);
            for (ResourceStatus resourceStatus : statuses) {
                if (!canShowToUser(host, resourceStatus)) {
                    continue;
                }
                if (resourceStatus.getIcon() == ICON_IN_PROGRESS) {
                    inProgress = true;
                    break;
                } else if (resourceStatus.getIcon() == ICON_WAITING) {
                    notCompleted = true;
                }
            }
            if (inProgress) {
                break;
            }
        }

        return inProgress ? statusOngoing : (notCompleted ? statusWaiting : statusCompleted);
    }

    /**
     * Same precedence walk as getStatus but returning the icon id; the two must stay in step so
     * label and icon agree.
     */
    public int getStatusIcon() {
        boolean inProgress = false;
        boolean notCompleted = false;
        for (String host : resourceStatuses.keySet()) {
            final List<ResourceStatus> statuses = resourceStatuses.get(host);
            for (ResourceStatus resourceStatus : statuses) {
                if (!canShowToUser(host, resourceStatus)) {
                    continue;
                }
                if (resourceStatus.getIcon() == ICON_IN_PROGRESS) {
                    inProgress = true;
                    break;
                } else if (resourceStatus.getIcon() == ICON_WAITING) {
                    notCompleted = true;
                }
            }
            if (inProgress) {
                break;
            }
        }
        return inProgress ? ICON_IN_PROGRESS : (notCompleted ? ICON_WAITING : ICON_COMPLETED);
    }

    /**
     * Builds a flat list, host by host in map order, each host's visible entries sorted by the
     * custom-object order comparator. The first visible entry of each non-primary host gets that
     * server's display name as sectionTitle, so the UI can start a new section there. The primary
     * host's entries get no title. The title is set on the shared object, so it persists across
     * later calls.
     */
    public List<ResourceStatus> getResourcesForShow() {
        String primaryHost = serverProvider.getDefaultHost();

        // Capacity guess assumes about three hosts.
        List<ResourceStatus> result = new ArrayList<ResourceStatus>(Resource.values().length * 3);

        for (String host : resourceStatuses.keySet()) {
            final List<ResourceStatus> statuses = resourceStatuses.get(host);
            if (statuses == null) {
                continue;
            }
            final ArrayList<ResourceStatus> sortedStatuses = new ArrayList<ResourceStatus>(statuses);
            Collections.sort(sortedStatuses, COComparators.resourceStatusesByOrder());

            boolean firstAddedFromServer = false;
            for (ResourceStatus sortedStatus : sortedStatuses) {
                if (canShowToUser(host, sortedStatus)) {
                    if (!host.equals(primaryHost) && !firstAddedFromServer) {
                        sortedStatus.sectionTitle = serverProvider.getDisplayName(host);
                        firstAddedFromServer = true;
                    }
                    result.add(sortedStatus);
                }
            }

        }

        return result;
    }

    /**
     * Decides visibility per resource. The engine counts as version 1 when the configured value is
     * below 2.0: 1.5 gives true, while 2.0 compares equal and gives false. Custom-object resources
     * depend only on the CUSTOM_OBJECTS feature, on any host and engine. Inventory, ticket
     * templates, activities and chats need engine 1, the primary host and their feature. Settings,
     * global actions, translations and users need only the primary host. Every other resource,
     * such as SITES, is shown on engine 1 only.
     */
    private boolean canShowToUser(String host, ResourceStatus resourceStatus) {
        boolean isPrimaryServerStatus = host.equals(serverProvider.getDefaultHost());
        boolean isCO1Engine = Double.compare(ConfigHelper.getCoEngine(configProvider), 2.0) < 0;
        switch (resourceStatus.getResource()) {
            case CO_MODELS:
            case CO_PRIVILEGES:
            case CO_RECORDS:
            case CO_RECORDS_CUSTOM_SYNC:
            case CO_JOURNALS:
                return userProvider.isFeatureAllowed(Feature.CUSTOM_OBJECTS);
            case INVENTORY:
                return isCO1Engine && isPrimaryServerStatus && userProvider.isFeatureAllowed(Feature.INVENTORY);
            case TT_TEMPLATES:
                return isCO1Engine && isPrimaryServerStatus && userProvider.isFeatureAllowed(Feature.TROUBLE_TICKETS);
            case ACTIVITIES:
                return isCO1Engine && isPrimaryServerStatus && userProvider.isFeatureAllowed(Feature.SCHEDULER);
            case CHATS:
                return isCO1Engine && isPrimaryServerStatus && userProvider.isFeatureAllowed(Feature.CHAT);
            case SETTINGS:
            case GLOBAL_ACTIONS:
            case TRANSLATIONS:
            case USERS:
                return isPrimaryServerStatus;
            default:
                return isCO1Engine;
        }
    }

    /**
     * Empties only the in-memory map; stored rows stay and can come back through restoreState.
     */
    public synchronized void clear() {
        resourceStatuses.clear();
    }

    /**
     * Returns at once; the write happens on the executor thread.
     */
    protected void saveState() {
        saveTasksExecutor.submit(new SaveTask());
    }

    /**
     * Replaces the map only when the table has rows, so an empty table keeps the current in-memory
     * state. Rows with an empty server are skipped. Reloaded entries are plain ResourceStatus
     * objects from the database. The change event is posted even when the query fails.
     */
    @SuppressWarnings("unchecked")
    public synchronized void restoreState() {
        log.toDebug("Restore resources sync statuses state");

        final GeneralDao resourceStatusDao = dbManager.getDao(ResourceStatus.class);

        try {
            List<ResourceStatus> stored = resourceStatusDao.queryForAll();
            log.toDebug("Restore resources sync statuses state restored size: " + stored.size());

            if (!stored.isEmpty()) {
                resourceStatuses = new HashMap<String, List<ResourceStatus>>(3);
                for (ResourceStatus status : stored) {
                    String host = status.getServer();

                    if (TextUtils.isEmpty(host)) {
                        continue;
                    }

                    if (resourceStatuses.get(host) == null) {
                        resourceStatuses.put(host, new ArrayList<ResourceStatus>(Resource.values().length));
                    }

                    resourceStatuses.get(host).add(status);
                }
            }
        } catch (SQLException e) {
            log.toError(e);
        }

        eventBus.post(resourcesSyncStatusUpdatedEvent);
    }

    /**
     * Returns false for an unknown server. Otherwise the first entry for the resource decides,
     * reporting true only when its icon is the in-progress one. The list is copied before
     * iterating so other changes to it do not disturb the loop.
     */
    public boolean isBeingSynchronised(String server, Resource resource) {
        final List<ResourceStatus> serverStatuses = resourceStatuses.get(server);
        if (serverStatuses == null) {
            return false;
        }
        final List<ResourceStatus> statuses = new ArrayList<ResourceStatus>(serverStatuses);
        for (ResourceStatus status : statuses) {
            if (status.getResource().equals(resource)) {
                return status.getIcon() == ICON_IN_PROGRESS;
            }
        }
        return false;
    }

    /**
     * Maps the three sync states to icon ids; any other value throws IllegalArgumentException.
     */
    protected int getIcon(SyncStatus syncStatus) {
        switch (syncStatus) {
            case WAITING_FOR_SYNC:
                return ICON_WAITING;
            case SYNC_IN_PROGRESS:
                return ICON_IN_PROGRESS;
            case SYNC_COMPLETED:
                return ICON_COMPLETED;
            default:
                throw new IllegalArgumentException("Unknown sync status: " + syncStatus);
        }
    }

    /**
     * A waiting state shows the localized waiting text in place of a date. Other states stamp the
     * device's current real date in local format.
     */
    protected String makeDateString(SyncStatus syncStatus) {
        if (syncStatus == SyncStatus.WAITING_FOR_SYNC) {
            return l10n.getStringFor(R.string.waiting_for_sync);
        }

        return DateUtils.getDateInLocalFormat(context, deviceManager.getCurrentRealDate(), false);
    }

    @Override
    public Class getSubscriberClass() {
        return SyncResourcesProvider.class;
    }

    /**
     * The cast relies on the subscription made in initialize, which is only for
     * ResourceUpdateStatusEvent. Updates are dropped before initialize or after clear, when the
     * map is empty. A save is queued after each handled update.
     */
    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        final ResourceUpdateStatusEvent status = (ResourceUpdateStatusEvent) lanberixEvent;

        if (resourceStatuses == null || resourceStatuses.isEmpty()) {
            return;
        }

        onResourceStatusUpdated(status.status);

        saveState();
    }

    /**
     * Any in-progress update starts the stopwatch, even before the server check, so updates for
     * unknown servers still start it. Only the server's own list is scanned, and an unknown server
     * returns without posting.
     */
    protected void onResourceStatusUpdated(ResourceUpdateStatus status) {
        if (status.syncStatus == SyncStatus.SYNC_IN_PROGRESS) {
            stopwatch.start();
        }
        boolean allResourcesCompleted = true;
        final List<ResourceStatus> statuses = resourceStatuses.get(status.server);
        if (statuses == null) {
            return;
        }
        for (ResourceStatus resourceStatus : statuses) {
            if (resourceStatus.getResource() == status.resource) {
                final int iconId = getIcon(status.syncStatus);
                // Date and icon change only when the state differs. A repeated waiting,
                // in-progress, waiting sequence restamps at each change, but repeated in-progress
                // updates keep the first start date.
                if (resourceStatus.getIcon() != iconId) {
                    resourceStatus.setDate(makeDateString(status.syncStatus));
                    resourceStatus.setIcon(iconId);
                }
                // An empty or null message keeps the current title.
                if (!TextUtils.isEmpty(status.message)) {
                    resourceStatus.setTitle(status.message);
                }
            }
            // Checked after the update above, so the resource just marked completed counts. This
            // covers every entry of this server, not other servers.
            allResourcesCompleted &= resourceStatus.getIcon() != ICON_IN_PROGRESS;
        }

        // Re-checked under the stopwatch lock so two concurrent completions stop, report and reset
        // it only once.
        if (allResourcesCompleted && stopwatch.isRunning()) {
            synchronized (stopwatch) {
                if (stopwatch.isRunning()) {
                    stopwatch.stop();
                    // Reports the elapsed time against the server that finished last.
                    debugInfoManager.postStopwatch(status.server, stopwatch.getStopwatchName(), stopwatch.getElapsedMilliseconds());
                    stopwatch.reset();
                }
            }
        }

        // Posted after every handled update, even when nothing visible changed.
        eventBus.post(resourcesSyncStatusUpdatedEvent);
    }

    /**
     * The task for saving resources sync statuses.
     *
     * @see Runnable
     */
    final class SaveTask implements Runnable {
        /**
         * Copies all entries under the provider's lock, so synchronized methods cannot change the
         * map mid-copy. The slower database writes then happen outside the lock. Rows are upserted
         * by their derived id, and any failure is only logged, leaving the remaining rows unsaved.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            final GeneralDao resourceStatusDao = dbManager.getDao(ResourceStatus.class);
            try {
                final List<ResourceStatus> snapshot = new ArrayList<ResourceStatus>();
                synchronized (SyncResourcesProviderImpl.this) {
                    for (String host : resourceStatuses.keySet()) {
                        snapshot.addAll(resourceStatuses.get(host));
                    }
                }
                for (ResourceStatus status : snapshot) {
                    resourceStatusDao.createOrUpdate(status);
                }
            } catch (Exception e) {
                log.toError(e);
            }
        }
    }

    /**
     * Starting entry for a host and resource: waiting icon, with the waiting text in the date
     * field. The title passed to the parent is empty, so the id hashes server, an empty title and
     * the resource, and is not affected by the localized title set afterwards.
     */
    final class InitialResourceStatus extends ResourceStatus {

        InitialResourceStatus(String server, Resource resource) {
            super(server, resource, ICON_WAITING, "", l10n.getStringFor(R.string.waiting_for_sync));

            setTitle(getTitle(resource));
        }

        /**
         * Localized display name per resource; a resource not listed here throws, which would
         * abort initialize.
         */
        private String getTitle(Resource resource) {
            switch (resource) {
                case INVENTORY:
                    return l10n.getStringFor(R.string.inventory_lower_case);
                case TT_TEMPLATES:
                    return l10n.getStringFor(R.string.tt_templates);
                case CO_MODELS:
                    return l10n.getStringFor(R.string.co_models);
                case CO_PRIVILEGES:
                    return l10n.getStringFor(R.string.co_privileges);
                case CO_RECORDS:
                    return l10n.getStringFor(R.string.co_records);
                case CO_RECORDS_CUSTOM_SYNC:
                    return l10n.getStringFor(R.string.co_records_custom_sync);
                case CO_JOURNALS:
                    return l10n.getStringFor(R.string.co_journals);
                case ACTIVITIES:
                    return l10n.getStringFor(R.string.activities_lower_case);
                case CHATS:
                    return l10n.getStringFor(R.string.chats_lower_case);
                case SETTINGS:
                    return l10n.getStringFor(R.string.settings_lower_case);
                case GLOBAL_ACTIONS:
                    return l10n.getStringFor(R.string.global_actions);
                case TRANSLATIONS:
                    return l10n.getStringFor(R.string.translations);
                case USERS:
                    return l10n.getStringFor(R.string.users_lower_case);
                case SITES:
                    return l10n.getStringFor(R.string.sites_lower_case);
                default:
                    throw new IllegalArgumentException("Not supported sync resource: " + resource);
            }
        }
    }
}
