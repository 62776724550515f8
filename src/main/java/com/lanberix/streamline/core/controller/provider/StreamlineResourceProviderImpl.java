/*
 * Keeps local database copies of sites, activities, users, chat groups, inventory products, ticket
 * activities and shifts in step with one or more servers, and answers read queries on those
 * copies. A sync first asks a server for the hash of a resource through ResourceHashSyncTask and
 * compares it with the hash stored in the config under a key from getHashStateKey. Only when they
 * differ does updateResourceByClass download the resource through the matching sync method. The
 * listener for that download writes the rows and stores the new hash, so for every hashed resource
 * a failed download or write leaves the old hash and the next check downloads again. Ticket
 * activities and shifts carry no hash and are replaced on every sync, while sites and activities
 * go through SaveResourceTask, which bulk inserts into an empty table and otherwise upserts rows
 * and deletes those the server no longer sends.
 */
package com.lanberix.streamline.core.controller.provider;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.db.UserDao;
import com.lanberix.streamline.core.db.UserDependencyDao;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.json.HashResponse;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.ChatUserGroup;
import com.lanberix.streamline.core.model.InventoryOldProductElement;
import com.lanberix.streamline.core.model.InventoryOldProducts;
import com.lanberix.streamline.core.model.Shift;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.SiteCategory;
import com.lanberix.streamline.core.model.SiteCgi;
import com.lanberix.streamline.core.model.SiteOrderedLocationPoint;
import com.lanberix.streamline.core.model.TicketActivity;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

@Global
public class StreamlineResourceProviderImpl extends UpdateResourcesProviderImpl implements StreamlineResourceProvider {
    /**
     * Config key under which SaveActivitiesTask stores the time of the last stored activity sync,
     * as milliseconds from Date.getTime().
     */
    public static final String KEY_LAST_ACTIVITIES_SYNC = "last_activities_sync";

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;
    @Dependency(type = JobsProvider.class)
    protected JobsProvider jobsProvider;

    /**
     * These class constants name the hashed resources: getHashStateKey puts their simple names
     * into config keys, and updateResourceByClass and ResourceHashSyncTask.getResource compare a
     * type against them with equals to pick the download and the Resource value.
     */
    static final Class CLASS_SITE = Site.class;
    static final Class CLASS_ACTIVITY = ActivityEvent.class;
    static final Class CLASS_USER = User.class;
    static final Class CLASS_CHAT_GROUP = ChatUserGroup.class;

    static final Class CLASS_INVENTORY_OLD_PRODUCT = InventoryOldProductElement.class;
    /**
     * Message for the IllegalStateException thrown by onResourceSyncFailed; updateConfiguration
     * fills it from the localized strings.
     */
    protected String errorMessage;

    /**
     * Per-server cache of site lists, filled lazily by getSites and replaced by SaveSitesTask on
     * each save, so reads after a sync see the new list without a query. A server missing from the
     * map means no list has been loaded for it yet.
     */
    private HashMap<String, List<Site>> cashSites  = new HashMap<>(3);

    public StreamlineResourceProviderImpl() {
        super(StreamlineResourceProviderImpl.class);
    }

    @Override
    public void syncStateFromServer(boolean isLoggingFirstTime) throws StatusException {
        String defaultHost = multiServerProvider.getDefaultHost();
        for (String host : multiServerProvider.getAllAvailableHosts()) {
            try {
                syncSiteHash(host);
                if(userProvider.isFeatureAllowed(Feature.SCHEDULER)) {
                    syncActivityHash();
                }
                if(ConfigHelper.isCo1(configProvider)) {
                    syncUsersHash(host);
                }
                if(userProvider.isFeatureAllowed(Feature.CHAT)) {
                    syncChatGroupsHash();
                }
                if (userProvider.isFeatureAllowed(Feature.INVENTORY)) {
                    syncInventoryOldProductsHash();
                }
                if(userProvider.isFeatureAllowed(Feature.TROUBLE_TICKETS)) {
                    syncTicketsActivities();
                }
                syncShiftsState();
            } catch (StatusException e) {
                log.toError(e);
                if(defaultHost.equals(host) && isLoggingFirstTime){
                    throw e;
                }
            }
        }
    }

    @Override
    public void updateConfiguration() {
        // The null check means only the first call reads the localized string; later configuration
        // updates keep the message already stored.
        if(errorMessage == null){
            errorMessage = l10n.getStringFor(R.string.error_cannot_login_without_data);
        }
    }

    @Override
    public List<Site> getSites(String server) {
        // The first call for a server queries Site rows whose server column equals it and caches
        // the list; later calls return that same list object until a site save replaces it. An
        // empty result is cached too, while a failed query caches nothing, so the next call
        // queries again. Example: getSites("a") twice runs one query.
        try {
            if (! cashSites.containsKey(server)) {
                cashSites.put(server, dbManager.getDao(Site.class).queryForEq("server",server));
            }
            return cashSites.get(server);
        } catch (SQLException e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<Integer> getSiteIds(String server) {
        List<Site> sites = getSites(server);
        List<Integer> siteIds = new ArrayList<>(sites.size());
        for(Site site: sites){
            siteIds.add(site.getId());
        }
        return siteIds;
    }

    @Override
    public List<ActivityEvent> getActivities() {
        try {
            return dbManager.getDao(ActivityEvent.class).queryForAll();
        } catch (SQLException e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<TicketActivity> getTicketActivities() {
        try {
            return dbManager.getDao(TicketActivity.class).queryForAll();
        } catch (SQLException e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<User> getUsers(String server) {
        try {
            return dbManager.getDao(User.class).queryForEq("server", server);
        } catch (SQLException e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<Shift> getShifts() {
        try {
            return dbManager.getDao(Shift.class).queryForAll();
        } catch (SQLException e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<ChatUserGroup> getChatUserGroups() {
        try {
            return dbManager.getDao(ChatUserGroup.class).queryForAll();
        } catch (SQLException e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    @Override
    public User getUserBy(String server, int id) {
        GeneralDao dao = dbManager.getDao(User.class);
        try {
            List<User> list = dao.queryBuilder().where().eq("server", server).and().eq("id",id).query();
            return list.isEmpty() ? null : list.get(0);
        } catch (SQLException e) {
            log.toError(e);
            throw new NoSuchElementException(String.format("User with id '%d' not found",id));
        }
    }

    @Override
    public List<SiteOrderedLocationPoint> getSitesByLongitude(String server, double longMin, double longMax) {
        GeneralDao<SiteOrderedLocationPoint, Integer> dao = dbManager.getDao(SiteOrderedLocationPoint.class);
        try {
            return dao.getListByParametersBetween("server", server, "long", longMin, longMax);
        } catch (SQLException e) {
            log.toError(e);
            return new ArrayList<>(0);
        }
    }

    @Override
    public List<SiteOrderedLocationPoint> getSitesByLatitude(String server, double latMin, double latMax){
        GeneralDao<SiteOrderedLocationPoint, Integer> dao = dbManager.getDao(SiteOrderedLocationPoint.class);
        try {
            return dao.getListByParametersBetween("server", server, "lat", latMin, latMax);
        } catch (SQLException e) {
            log.toError(e);
            return new ArrayList<>(0);
        }
    }

    @Override
    public List<Site> getSites(String server, Integer... ids) {
        GeneralDao dao = dbManager.getDao(Site.class);
        try {
            return dao.getListBy("server", server, "id", ids);
        } catch (SQLException e) {
            log.toError(e);
            return new ArrayList<>(0);
        }
    }

    @Override
    public List<SiteCgi> getSiteCgiList(String server, String cgi) {
        GeneralDao dao = dbManager.getDao(SiteCgi.class);
        try {
            return dao.getListByParameters("server", server, "cgi", cgi);
        } catch (Exception e) {
            log.toError(e);
            return new ArrayList<>(0);
        }
    }

    @Override
    public ActivityEvent getActivityBy(int id) {
        GeneralDao<ActivityEvent, Integer> dao = dbManager.getDao(ActivityEvent.class);
        try {
            List<ActivityEvent> activities = dao.queryForEq("id", id);
            if(activities.size() > 0){
                return activities.get(0);
            } else {
                return null;
            }
        } catch (SQLException e) {
            log.toError(e);
            return null;
        }
    }

    @Override
    public TicketActivity getTicketActivityBy(int id) {
        try {
            return (TicketActivity) dbManager.getDao(TicketActivity.class).queryForId(id);
        } catch (SQLException e) {
            log.toError(e);
            return null;
        }
    }

    @Override
    public Site getSiteBy(String server, int id) {
        GeneralDao<Site, Integer> dao = dbManager.getDao(Site.class);
        try {
            List<Site> sites = dao.getListByParameters("server", server, "id", id);
            if (sites.size() > 0) {
                return sites.get(0);
            } else {
                return new Site(server, id);
            }
        } catch (SQLException e) {
            log.toError(e);
            return new Site(server, id);
        }
    }

    @Override
    public List<AutoCompleteAdapter.AutoCompletable> getAutocompleteValues(String server, Class type, String prefix) {
        // Wraps the prefix in SQL LIKE wildcards so it matches anywhere in the column: prefix ab
        // becomes %ab%, which finds both abc and cab.
        String term = "%" + prefix + "%";
        try {
            // The type is compared by reference with ==, which holds for Class objects of the same
            // loader. Sites match on name or on info; both results go into one HashSet, so a site
            // found twice is merged per Site's equals, and the returned order follows the set
            // rather than the queries.
            if(type == Site.class){
                GeneralDao<Site, Integer> dao = dbManager.getDao(Site.class);
                HashSet<Site> sites = new HashSet<>(dao.getListByLike("server", server, "name", term));
                sites.addAll(dao.getListByLike("server", server, "info", term));
                List<AutoCompleteAdapter.AutoCompletable> result = new ArrayList<>(sites.size());
                result.addAll(sites);
                return result;
            } else if(type == SiteCategory.class){
                GeneralDao<SiteCategory, Integer> dao = dbManager.getDao(SiteCategory.class);
                List<SiteCategory> siteCategories = dao.getListByLike("server", server, "name", term);
                List<AutoCompleteAdapter.AutoCompletable> result = new ArrayList<>(siteCategories.size());
                result.addAll(siteCategories);
                return result;
            } else if(type == InventoryOldProductElement.class) {
                UserDependencyDao<InventoryOldProductElement, Integer> dao =
                        (UserDependencyDao<InventoryOldProductElement, Integer>) dbManager.getDao(InventoryOldProductElement.class);
                HashSet<InventoryOldProductElement> inventoryOldProductElements = new HashSet<>(dao.getListByLike("name", term));
                inventoryOldProductElements.addAll(dao.getListByLike("number", term));
                List<AutoCompleteAdapter.AutoCompletable> result = new ArrayList<>(inventoryOldProductElements.size());
                result.addAll(inventoryOldProductElements);
                return result;
            } else {
                log.toError(String.format("Unknown Autocomplete class: %s", type));
            }
        } catch (SQLException e) {
            log.toError(e);
        }
        return new ArrayList<>(0);
    }

    @Override
    public Site getSiteBy(String server, String id) {
        GeneralDao<Site, Integer> dao = dbManager.getDao(Site.class);
        try {
            QueryBuilder<Site, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("server", server).and().eq("name",id);
            PreparedQuery<Site> queryStatement = queryBuilder.prepare();
            List<Site> query = dao.query(queryStatement);
            if(query != null && !query.isEmpty()) {
                return query.get(0);
            }
        } catch (SQLException e) {
            log.toError(e);
        }
        return null;
    }

    @Override
    public boolean hasAnyInventoryOldProductElement() {
        boolean found = false;
        try {
            return dbManager.getDao(InventoryOldProductElement.class).countOf() > 0 ? true : found;
        } catch (SQLException e) {
            log.toError(e);
        }
        return false;
    }

    @Override
    public List<InventoryOldProductElement> getInventoryOldProductElements() {
        try {
            return dbManager.getDao(InventoryOldProductElement.class).queryForAll();
        } catch (SQLException e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    @Override
    public void syncActivitiesNow() throws StatusException {
        String keyHashState = getHashStateKey(multiServerProvider.getDefaultHost(),CLASS_ACTIVITY);
        String actualHash = configProvider.getStringBy(keyHashState);
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.ACTIVITY_SYNC).
                setResponseType(ActivityEvent[].class).
                build();
        try {
            Object result = networkManager.execute(request);
            SyncActivityListener listener = new SyncActivityListener(actualHash);
            listener.completed(result);
        } catch (StatusException e) {
            onResourceSyncFailed(e);
        }
    }

    @Override
    public void resetHashState() {
        for (String server : multiServerProvider.getAllAvailableHosts()) {
            configProvider.putString(getHashStateKey(server, CLASS_ACTIVITY), "");
            configProvider.putString(getHashStateKey(server, CLASS_CHAT_GROUP), "");
            configProvider.putString(getHashStateKey(server, CLASS_USER), "");
            configProvider.putString(getHashStateKey(server, CLASS_SITE), "");
            configProvider.putString(getHashStateKey(server, CLASS_INVENTORY_OLD_PRODUCT), "");
        }
    }

    @Override
    public void restoreState() {
        for(String server: multiServerProvider.getAllAvailableHosts()){
            getSites(server);
        }
    }

    /**
     * Builds the config key for a resource's stored hash from the host and the class simple name,
     * e.g. host h1 and Site.class give h1_resource_hash_Site. Each host therefore keeps its own
     * hash for the same resource.
     */
    String getHashStateKey(String server, Class resourceClass) {
        return String.format("%s_%s_%s",server,"resource_hash",resourceClass.getSimpleName());
    }

    /**
     * Routes a changed hash to the download for that resource class. The server argument is used
     * only for sites and users; the other resources always load from the default host. A class
     * outside the five constants does nothing.
     */
    void updateResourceByClass(String server, Class type, String hash) throws StatusException {
        if(type.equals(CLASS_SITE)){
            syncSiteState(server, hash);
        } else if (type.equals(CLASS_ACTIVITY)) {
            syncActivityState(hash);
        } else if(type.equals(CLASS_USER)) {
            syncUsersState(server, hash);
        } else if(type.equals(CLASS_CHAT_GROUP)){
            syncChatGroupState(hash);
        } else if(type.equals(CLASS_INVENTORY_OLD_PRODUCT)){
            syncInventoryOldProducts(hash);
        }
    }

    /**
     * Asks the given server for all sites and hands the result of networkManager.execute straight
     * to a SyncSiteListener, whose completed call filters and saves them and stores hash only
     * after a successful save.
     */
    private void syncSiteState(String server, String hash) throws StatusException {
        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).
                setCommand(NetCommands.SITES_SYNC).
                setResponseType(Site[].class).
                build();
        try {
            Object result = networkManager.execute(request);
            SyncSiteListener listener = new SyncSiteListener(server, hash);
            listener.completed(result);
        } catch (StatusException e) {
            onResourceSyncFailed(e);
        }
    }

    /**
     * Same pattern as syncSiteState against the default host; the new hash reaches
     * SaveActivitiesTask, which stores it together with the sync time.
     */
    private void syncActivityState(String hash) throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.ACTIVITY_SYNC).
                setResponseType(ActivityEvent[].class).
                build();
        try {
            Object result = networkManager.execute(request);
            SyncActivityListener listener = new SyncActivityListener(hash);
            listener.completed(result);
        } catch (StatusException e) {
            onResourceSyncFailed(e);
        }
    }

    /**
     * Loads the user list of one server; SyncUserListener keeps local users with saved passwords
     * and stores hash once the save succeeds.
     */
    private void syncUsersState(String server, String hash) throws StatusException {
        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).
                setCommand(NetCommands.USERS_SYNC).
                setResponseType(User[].class).
                build();
        try {
            Object result = networkManager.execute(request);
            SyncUserListener listener = new SyncUserListener(server,hash);
            listener.completed(result);
        } catch (StatusException e) {
            onResourceSyncFailed(e);
        }
    }

    /**
     * Shifts have no hash check: every call of syncStateFromServer downloads them from the default
     * host and SyncShiftListener replaces the whole table.
     */
    private void syncShiftsState() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.USERS_SHIFTS).
                setResponseType(Shift[].class).
                build();
        try {
            Object result = networkManager.execute(request);
            SyncShiftListener listener = new SyncShiftListener();
            listener.completed(result);
        } catch (StatusException e) {
            onResourceSyncFailed(e);
        }
    }

    /**
     * Chat groups come from the default host and replace the table; SyncChatGroupListener stores
     * the hash only after that.
     */
    private void syncChatGroupState(String hash) throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.CHAT_GROUPS_LIST).
                setResponseType(ChatUserGroup[].class).
                build();
        try {
            Object result = networkManager.execute(request);
            SyncChatGroupListener listener = new SyncChatGroupListener(hash);
            listener.completed(result);
        } catch (StatusException e){
            onResourceSyncFailed(e);
        }
    }

    /**
     * The response type is a single InventoryOldProducts object rather than an array;
     * SyncInventoryOldProductsListener takes its productElements list.
     */
    private void syncInventoryOldProducts(String hash) throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.INVENTORY_OLD_PN_SYNC).
                setResponseType(InventoryOldProducts.class).
                build();
        try {
            Object result = networkManager.execute(request);
            SyncInventoryOldProductsListener listener = new SyncInventoryOldProductsListener(hash);
            listener.completed(result);
        } catch (StatusException e) {
            onResourceSyncFailed(e);
        }
    }

    /**
     * Builds the site hash request for the given server and lets ResourceHashSyncTask compare the
     * answer with the stored hash; the other hash methods follow the same pattern.
     */
    private void syncSiteHash(String server) throws StatusException {
        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).
                setCommand(NetCommands.SITES_HASH).
                setResponseType(HashResponse.class).
                build();
        new ResourceHashSyncTask(CLASS_SITE, request).sync();
    }

    /**
     * Activities are hash-checked against the default host only, whatever host syncStateFromServer
     * is looping over.
     */
    private void syncActivityHash() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.ACTIVITY_HASH).
                setResponseType(HashResponse.class).
                build();
        new ResourceHashSyncTask(CLASS_ACTIVITY, request).sync();
    }

    private void syncChatGroupsHash() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.CHAT_GROUPS_HASH).
                setResponseType(HashResponse.class).
                build();
        new ResourceHashSyncTask(CLASS_CHAT_GROUP, request).sync();
    }

    private void syncInventoryOldProductsHash() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.INVENTORY_OLD_PN_HASH).
                setResponseType(HashResponse.class).
                build();
        new ResourceHashSyncTask(CLASS_INVENTORY_OLD_PRODUCT, request).sync();
    }

    /**
     * Ticket activities bypass the hash check and are fetched on every call;
     * SyncTicketsActivitiesListener then replaces the stored table.
     */
    private void syncTicketsActivities() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder().
                setCommand(NetCommands.TICKETS_ACTIVITIES).
                setResponseType(TicketActivity[].class).
                build();
        try {
            Object result = networkManager.execute(request);
            SyncTicketsActivitiesListener listener = new SyncTicketsActivitiesListener();
            listener.completed(result);
        } catch (StatusException e) {
            onResourceSyncFailed(e);
        }
    }

    /**
     * Users are hashed per server, like sites, so each host keeps its own user hash key.
     */
    private void syncUsersHash(String server) throws StatusException {
        RequestTransmissionHolder request = networkManager.getRequestBuilder(server).
                setCommand(NetCommands.USERS_HASH).
                setResponseType(HashResponse.class).
                build();
        new ResourceHashSyncTask(CLASS_USER, request).sync();
    }

    /**
     * Shared failure path for downloads and saves: the error is always logged, and during a first
     * login, as reported by isLoggingFirstTime, it becomes an IllegalStateException carrying
     * errorMessage, which is unchecked and so passes through the StatusException handlers of the
     * callers. Outside a first login the failure ends here and the stored hash stays as it was.
     */
    void onResourceSyncFailed(Exception e){
        log.toError(e);
        if(isLoggingFirstTime()){
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Replaces all stored ticket activities with the received ones. It passes a null hash because
     * no hash is kept for this resource, and reports its status as Resource.TT_TEMPLATES for the
     * default host.
     */
    private final class SyncTicketsActivitiesListener extends ResourceAbstractListener {

        SyncTicketsActivitiesListener() {
            super(multiServerProvider.getDefaultHost(), null);
        }

        @Override
        public void completed(Object result) {
            super.completed(result);
            TicketActivity[] receivedActivities;
            // A null response is treated as an empty array, so the table is cleared and left
            // empty.
            if (result == null) {
                receivedActivities = new TicketActivity[0];
            } else {
                receivedActivities = (TicketActivity[]) result;
            }
            GeneralDao<TicketActivity, Integer> dao = dbManager.getDao(TicketActivity.class);
            try {
                // Clearing before the bulk save drops activities the server no longer sends; if
                // the save then fails, the table stays empty until the next sync.
                dao.clearTable();
                dao.saveBulk(Arrays.asList(receivedActivities));
            } catch (SQLException e) {
                onResourceSyncFailed(e);
            }
        }

        @Override
        protected Resource getResource() {
            return Resource.TT_TEMPLATES;
        }
    }

    /**
     * Base for the resource listeners: it holds the server and hash a download belongs to and
     * reports sync status for getResource under that server. Subclasses call super.completed
     * first, so SYNC_COMPLETED is reported before their rows are written.
     */
    private abstract class ResourceAbstractListener implements Transmission.TransmissionFinishedListener,
            Transmission.TransmissionStateListener {
        protected String server,hash;

        ResourceAbstractListener(String server, String hash){
            this.server = server;
            this.hash = hash;
        }

        @Override
        public void stateChanged(Transmission.State state) {
            // Only the RUNNING state is reported; other states leave the status untouched.
            if(state == Transmission.State.RUNNING){
                notifyStatusChanged(server, getResource(), SyncStatus.SYNC_IN_PROGRESS);
            }
        }

        @Override
        public void percentCompletedChanged(int percent) {}

        @Override
        public void interrupted(StatusException exception) {
            onResourceSyncFailed(exception);
        }

        @Override
        public void completed(Object result) {
            notifyStatusChanged(server, getResource(), SyncStatus.SYNC_COMPLETED);
        }

        protected abstract Resource getResource();
    }

    /**
     * Hands the received activities to SaveActivitiesTask, which chooses between a bulk insert and
     * an upsert and stores hash with the sync time.
     */
    private final class SyncActivityListener extends ResourceAbstractListener {

        SyncActivityListener(String hash) {
            super(multiServerProvider.getDefaultHost(),hash);
        }

        @Override
        public void completed(Object result) {
            super.completed(result);
            ActivityEvent[] receivedActivities = (ActivityEvent[]) result;
            new SaveActivitiesTask(receivedActivities, hash).save();
        }

        @Override
        protected Resource getResource() {
            return Resource.ACTIVITIES;
        }
    }

    private final class SyncSiteListener extends ResourceAbstractListener {

        /**
         * The predicate passes sites that have both a name and a site ID, so filtering with it
         * drops sites missing either value before they reach the database.
         */
        private final Predicate<Site> PREDICATE_BY_EMPTY_SITE = new Predicate<Site>() {
            @Override
            public boolean evaluate(Site site) {
                return site.getName() != null && site.getSiteID() != null;
            }
        };

        SyncSiteListener(String server, String hash) {
            super(server, hash);
        }

        @Override
        public void completed(Object result) {
            super.completed(result);
            // The array is copied into an ArrayList, which supports removal, so the filter can
            // drop elements; a fixed-size Arrays.asList view would not allow that.
            Site[] groupSites = (Site[]) result;
            List<Site> receivedSites = new ArrayList<>(groupSites.length);
            Collections.addAll(receivedSites, groupSites);
            CollectionUtils.filter(receivedSites,PREDICATE_BY_EMPTY_SITE);
            new SaveSitesTask(server, receivedSites ,hash).save();
        }

        @Override
        protected Resource getResource() {
            return Resource.SITES;
        }
    }

    /**
     * Unlike the other listeners it reports no sync status and carries no hash. It replaces the
     * shift table with the received shifts, and a database error is wrapped in a StatusException
     * and sent through interrupted to onResourceSyncFailed.
     */
    private final class SyncShiftListener implements Transmission.TransmissionFinishedListener {

        @Override
        public void completed(Object result) {
            Shift[] receivedShifts = (Shift[]) result;
            GeneralDao<Shift, Integer> dao = dbManager.getDao(Shift.class);
            try {
                dao.clearTable();
                dao.saveBulk(Arrays.asList(receivedShifts));
            } catch (SQLException e) {
                interrupted(new StatusException(e.getMessage()));
            }
        }

        @Override
        public void interrupted(StatusException exception) {
            onResourceSyncFailed(exception);
        }
    }

    /**
     * Merges received users into the table without clearing it: users absent from the response
     * stay, and users whose id has a stored password on this server are left untouched. Example:
     * received ids 1, 2 and 3 with a stored password for 2 saves 1 and 3 and keeps the local user
     * 2 as it is.
     */
    private final class SyncUserListener extends ResourceAbstractListener {
        final Predicate<User> PREDICATE_WITHOUT_CURRENT_USER = new Predicate<User>() {
            @Override
            public boolean evaluate(User user) {
                return !currentUsers.contains(user.getId());
            }
        };

        /**
         * Filled in completed from loadIdsWithStoredPassword before filtering; it is declared
         * after the predicate but read only when the predicate runs, by which time it is
         * initialized.
         */
        List<Integer> currentUsers = new ArrayList<>(5);

        SyncUserListener(String server, String hash){
            super(server,hash);
        }

        @Override
        public void completed(Object result) {
            super.completed(result);
            User[] receivedUsers = (User[]) result;
            GeneralDao<User, Integer> dao = dbManager.getDao(User.class);
            ArrayList<User> users = new ArrayList<>(receivedUsers.length);
            Collections.addAll(users, receivedUsers);
            try {
                // Users with a stored password are kept as they are locally
                currentUsers.addAll(((UserDao)dao).loadIdsWithStoredPassword(server));
                CollectionUtils.filter(users,PREDICATE_WITHOUT_CURRENT_USER);
                for(User user: users){
                    // Each user gets this listener's server, so getUsers and getUserBy, which
                    // filter on server, find it.
                    user.setServer(server);
                }
                dao.saveBulk(users);
            } catch (SQLException e) {
                onResourceSyncFailed(e);
                return;
            }

            // This runs only when the save above succeeded, so after a failed save the old hash
            // stays and the next hash check downloads the users again.
            String keyHashState = getHashStateKey(server, CLASS_USER);
            configProvider.getStringBy(keyHashState);
            configProvider.putString(keyHashState, hash);
        }

        @Override
        protected Resource getResource() {
            return Resource.USERS;
        }
    }

    /**
     * Replaces the whole inventory table with the received elements and stores hash under the
     * default host's key only after the save succeeds; a failed clear or save returns early, so
     * the old hash triggers a new download.
     */
    private final class SyncInventoryOldProductsListener extends ResourceAbstractListener {

        SyncInventoryOldProductsListener(String hash) {
            super(multiServerProvider.getDefaultHost(), hash);
        }

        @Override
        public void completed(Object result) {
            super.completed(result);
            InventoryOldProducts products = (InventoryOldProducts) result;
            ArrayList<InventoryOldProductElement> elements = products.productElements;
            GeneralDao<InventoryOldProductElement, Integer> dao = dbManager.getDao(InventoryOldProductElement.class);
            try {
                dao.clearTable();
                dao.saveBulk(elements);
            } catch (SQLException e) {
                onResourceSyncFailed(e);
                return;
            }

            String keyHashState = getHashStateKey(multiServerProvider.getDefaultHost(), CLASS_INVENTORY_OLD_PRODUCT);
            configProvider.getStringBy(keyHashState);
            configProvider.putString(keyHashState,hash);
        }

        @Override
        protected Resource getResource() {
            return Resource.INVENTORY;
        }
    }

    /**
     * Same replace-then-store-hash flow as the inventory listener, for the chat groups of the
     * default host.
     */
    private final class SyncChatGroupListener extends ResourceAbstractListener {
        SyncChatGroupListener(String hash) {
            super(multiServerProvider.getDefaultHost(), hash);
        }

        @Override
        public void completed(Object result) {
            super.completed(result);
            ChatUserGroup[] chatUserGroups = (ChatUserGroup[]) result;
            GeneralDao<ChatUserGroup, Integer> dao = dbManager.getDao(ChatUserGroup.class);
            try {
                dao.clearTable();
                dao.saveBulk(Arrays.asList(chatUserGroups));
            } catch (SQLException e) {
                onResourceSyncFailed(e);
                return;
            }

            String keyHashState = getHashStateKey(multiServerProvider.getDefaultHost(), CLASS_CHAT_GROUP);
            configProvider.getStringBy(keyHashState);
            configProvider.putString(keyHashState,hash);
        }

        @Override
        protected Resource getResource() {
            return Resource.CHATS;
        }
    }

    /**
     * Runs one hash check: reports SYNC_IN_PROGRESS, asks the server for its hash, and on success
     * compares it with the stored hash to choose between a full download and an immediate
     * SYNC_COMPLETED. A network failure is logged and marks the resource WAITING_FOR_SYNC without
     * being rethrown to the caller.
     */
    private final class ResourceHashSyncTask {
        RequestTransmissionHolder request;
        Class type;

        ResourceHashSyncTask(Class resourceClass, RequestTransmissionHolder request){
            this.request = request;
            type = resourceClass;
        }

        public void sync() throws StatusException {
            Object result = null;
            try {
                // getResource runs before the request, so an unknown resource class throws
                // IllegalArgumentException here, which the StatusException handler does not catch.
                notifyStatusChanged(request.getHost(), getResource(), SyncStatus.SYNC_IN_PROGRESS);
                result = networkManager.execute(request);
            } catch (StatusException e){
                interrupted(request.getHost(), e);
            }
            // result stays null after a failure, which skips the comparison; a null response is
            // skipped the same way.
            if(result != null){
                completed(result);
            }
        }

        private void completed(Object result) throws StatusException {
            String host = request.getHost();
            String keyHashState = getHashStateKey(host, type);
            String actualHash = configProvider.getStringBy(keyHashState);
            String serverHash = ((HashResponse)result).hash;
            log.toTrace(String.format("Check hashes local: %s server: %s",actualHash,serverHash));
            // Only download the resource again when the server hash differs from the stored one
            if(!serverHash.equals(actualHash)) {
                // The new hash travels with the download and is written by the save step, not
                // here.
                updateResourceByClass(host, type, serverHash);
            } else {
                notifyStatusChanged(request.getHost(), getResource(), SyncStatus.SYNC_COMPLETED);
            }
        }

        /**
         * Reports WAITING_FOR_SYNC for the host after logging; the stored hash is left untouched.
         */
        public void interrupted(String host, StatusException exception) {
            log.toError(exception);
            notifyStatusChanged(host, getResource(), SyncStatus.WAITING_FOR_SYNC);
        }

        /**
         * Maps the resource class to its Resource value for status reports; a class outside the
         * five constants throws IllegalArgumentException.
         */
        private Resource getResource() {
            Resource result;

            if (type.equals(CLASS_SITE)) {
                result = Resource.SITES;
            } else if (type.equals(CLASS_ACTIVITY)) {
                result = Resource.ACTIVITIES;
            } else if (type.equals(CLASS_USER)) {
                result = Resource.USERS;
            } else if (type.equals(CLASS_CHAT_GROUP)) {
                result = Resource.CHATS;
            } else if (type.equals(CLASS_INVENTORY_OLD_PRODUCT)) {
                result = Resource.INVENTORY;
            } else {
                throw new IllegalArgumentException("Unknown resource class " + type);
            }

            return result;
        }
    }

    /**
     * Saves the activities of the default host through the SaveResourceTask paths and, after a
     * successful write, stores the hash and the sync time.
     */
    class SaveActivitiesTask extends SaveResourceTask {
        private ActivityEvent[] activities;
        private List<Integer> activitiesIds;
        private String hash;
        private GeneralDao<ActivityEvent, Integer> dao;

        SaveActivitiesTask(ActivityEvent[] activities, String hash) {
            super(multiServerProvider.getDefaultHost());
            this.activities = activities;
            // The received ids are collected up front so removeUnused can delete stored rows
            // missing from this response.
            activitiesIds = new ArrayList<>(activities.length);
            fillActivirtiesIds();
            this.hash = hash;
            dao = dbManager.getDao(ActivityEvent.class);
        }

        private void fillActivirtiesIds() {
            for(ActivityEvent activityEvent: activities) {
                activitiesIds.add(activityEvent.getID());
            }
        }

        @Override
        long getSavedCount(){
            try {
                return dao.queryBuilder().countOf();
            } catch (SQLException e) {
                return 0;
            }
        }

        @Override
        void saveBulk(){
            try {
                dao.saveBulk(Arrays.asList(activities));
                updateHashState();
            } catch (Exception e) {
                onResourceSyncFailed(e);
            }
        }

        @Override
        GeneralDao getDao() {
            return dao;
        }

        @Override
        void createOrUpdate(){
            try {
                for (ActivityEvent activityEvent : activities) {
                    // Copying the stored row's tableID lets createOrUpdate find that row by its
                    // table key, so a received activity whose id is already stored updates it
                    // rather than inserting another row.
                    List<ActivityEvent> savedActivities = dao.queryForEq("id", activityEvent.getID());
                    if (!savedActivities.isEmpty()) {
                        activityEvent.setTableID(savedActivities.get(0).getTableID());
                    }
                    dao.createOrUpdate(activityEvent);
                }

                // Hash and time are stored only after every activity was written; an error here is
                // only logged, unlike saveBulk, so it does not raise the first-login failure.
                updateHashState();
            } catch (Exception e) {
                log.toError(e);
            }
        }

        @Override
        void removeUnused() throws SQLException {
            dao.clearAllNotInRange("id", activitiesIds);
        }

        /**
         * Stores hash under the default host's activity key and records the current time under
         * KEY_LAST_ACTIVITIES_SYNC in milliseconds.
         */
        private void updateHashState() {
            String keyHashState = getHashStateKey(multiServerProvider.getDefaultHost(), CLASS_ACTIVITY);
            configProvider.getStringBy(keyHashState);
            configProvider.putString(keyHashState,hash);
            configProvider.putLong(KEY_LAST_ACTIVITIES_SYNC, new Date().getTime());
        }
    }


    /**
     * Template for saving a downloaded resource: save picks the path from getSavedCount and leaves
     * the database work to the subclass.
     */
    private abstract class SaveResourceTask {
        protected String server;

        SaveResourceTask(String server) {
            this.server = server;
        }

        public void save(){
            // Nothing is saved without a logged user, and then no hash is stored either, so the
            // next check downloads again.
            if(!userProvider.hasLoggedUser()) {
                return;
            }
            // An empty table, or a failed count, takes the bulk insert path; otherwise rows are
            // upserted and rows absent from the response removed. removeUnused runs even when
            // createOrUpdate logged an error, and its own failure is only logged.
            if(isSavingFirstTime()){
                saveBulk();
            } else {
                createOrUpdate();
                try {
                    removeUnused();
                } catch (SQLException e) {
                    log.toError(e);
                }
            }
        }

        private boolean isSavingFirstTime() {
            return getSavedCount() == 0;
        }

        abstract void createOrUpdate();

        abstract long getSavedCount();

        abstract void saveBulk();

        abstract GeneralDao getDao();

        abstract void removeUnused() throws SQLException;
    }

    /**
     * Saves the sites of one server together with their categories, location points and CGI rows,
     * and refreshes cashSites for that server.
     */
    class SaveSitesTask extends SaveResourceTask {
        private List<Site> sites;
        private List<Integer> siteIds;
        private String hash;
        private GeneralDao<Site, Integer> dao;
        private GeneralDao<SiteCategory, Integer> daoCategory;
        private GeneralDao<SiteOrderedLocationPoint, Integer> daoOrdered;
        private GeneralDao<SiteCgi, Integer> daoCgi;

        SaveSitesTask(String server, List<Site> sites, String hash){
            super(server);
            this.sites = sites;
            // Each site is stamped with the server here, so both save paths write the server
            // column, and siteIds holds the ids in response order.
            siteIds = new ArrayList<>(sites.size());
            this.hash = hash;
            for (Site site : sites) {
                site.setServer(server);
                siteIds.add(site.getId());
            }
            dao = dbManager.getDao(Site.class);
            daoCategory = dbManager.getDao(SiteCategory.class);
            daoOrdered = dbManager.getDao(SiteOrderedLocationPoint.class);
            daoCgi = dbManager.getDao(SiteCgi.class);
        }

        private List<SiteOrderedLocationPoint> getSiteOrderedLocationPoints() {
            // Builds one location point per site from the site itself.
            List<SiteOrderedLocationPoint> result = new ArrayList<>(sites.size());
            for(Site site: sites){
                result.add(new SiteOrderedLocationPoint(site));
            }

            return result;
        }

        @Override
        long getSavedCount(){
            try {
                return dao.queryBuilder().where().eq("server",server).countOf();
            } catch (SQLException e) {
                log.toError(e);
                return 0;
            }
        }

        @Override
        void saveBulk(){
            try {
                dao.saveBulk(sites);
                // The cache gets the saved list right after the site rows are written.
                cashSites.put(server, sites);
                // Sites can share categories, so they are collected in a HashSet to merge
                // duplicates per SiteCategory's equals before one bulk save.
                HashSet<SiteCategory> categories = new HashSet<>();
                for (Site site : sites) {
                    for(SiteCategory siteCategory: site.getCategories()) {
                        categories.add(siteCategory);
                    }
                }
                daoCategory.saveBulk(categories);
                List<SiteOrderedLocationPoint> siteOrderedLocationPoints = getSiteOrderedLocationPoints();
                daoOrdered.saveBulk(siteOrderedLocationPoints);

                // This removes the CGI rows of this server only, before the CGI rows of this
                // server's sites are inserted.
                daoCgi.clearAllNotInRange("server", server, "site_id", siteIds);
                List<SiteCgi> siteCgis = new ArrayList<>();
                for (Site site: sites) {
                    // Each site's existing CGI rows for this server are removed before its new
                    // rows are added to the batch saved below.
                    daoCgi.clearByParameters("server", server, "site_id", site.getId());
                    siteCgis.addAll(SiteCgi.getForSite(site));
                }
                daoCgi.saveBulk(siteCgis);

                // Reached only when every step above succeeded; any exception skips the hash and
                // goes to onResourceSyncFailed.
                updateHashState();
            } catch (Exception e) {
                onResourceSyncFailed(e);
            }
        }

        @Override
        GeneralDao getDao() {
            return dao;
        }

        @Override
        void createOrUpdate(){
            try {
                cashSites.put(server, sites);
                HashSet<SiteCategory> categories = new HashSet<>();
                for (Site site : sites) {
                    site.setServer(server);
                    dao.createOrUpdate(site);
                    for(SiteCategory siteCategory: site.getCategories()) {
                        categories.add(siteCategory);
                    }
                    daoOrdered.createOrUpdate(new SiteOrderedLocationPoint(site));
                    daoCgi.clearByParameters("server", server, "site_id", site.getId());
                    daoCgi.saveBulk(SiteCgi.getForSite(site));
                }

                daoCategory.saveBulk(categories);
                updateHashState();
            } catch (Exception e) {
                log.toError(e);
            }
        }

        @Override
        void removeUnused() throws SQLException {
            daoCgi.clearAllNotInRange("server", server, "site_id", siteIds);
            daoOrdered.clearAllNotInRange("server", server, "id", siteIds);
            dao.clearAllNotInRange("server", server, "id", siteIds);
        }

        /**
         * Stores hash under this server's site key, e.g. h1_resource_hash_Site for host h1.
         */
        private void updateHashState() {
            String keyHashState = getHashStateKey(server, CLASS_SITE);
            configProvider.getStringBy(keyHashState);
            configProvider.putString(keyHashState,hash);
        }
    }
}
