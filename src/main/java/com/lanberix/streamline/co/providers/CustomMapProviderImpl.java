/*
 * Keeps local copies of custom object map data (CustomObjectMapFull rows) in step with a server
 * and answers map queries from them. Each stored map is keyed by server, co id, view id, the
 * current default host user, conditions and map layers. Syncing sends the stored hash to get a
 * diff that is merged in place, or falls back to fetching the whole map. Each save stamps the key
 * and the time and posts COMapSavedEvent. Area queries read the stored map when one matches and
 * the server otherwise, and both results get offline edits laid over them.
 * checkInstanceIsOKByFilter re-checks one instance against the view filter and appearance rules,
 * then moves its point between layers of every stored map for that view.
 */
package com.lanberix.streamline.co.providers;

import android.util.SparseArray;

import com.j256.ormlite.stmt.Where;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapDeleted;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFull;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapLayer;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapPoint;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.BaseProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.COSyncMapParameters;
import com.lanberix.streamline.core.json.parameters.custom.SelectedMapLayers;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.events.COMapSavedEvent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;

@Global
public class CustomMapProviderImpl extends BaseProviderImpl implements CustomMapProvider {

    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    /**
     * Supplies instances deleted on the client, instance lookups and the DB-presence check used
     * while filtering and re-evaluating map points.
     */
    @Dependency(type = CustomInstanceProviderImpl.class)
    protected CustomInstanceProvider instanceProvider;

    public CustomMapProviderImpl() {
        super(CustomMapProviderImpl.class);
    }

    @Override
    public boolean isMapSavedLocally(String server, int coId, int viewId, String conditions, String mapLayers) {
        // Matches on the full key, so a map saved with conditions "x" does not count as saved for
        // null conditions; null conditions and layers are matched by IS NULL in the lookup.
        return getMapFullSavedLocally(server, coId, viewId, conditions, mapLayers) != null;
    }

    @Override
    public long getMapSyncTime(String server, int coId, int viewId, String conditions, String mapLayers) {
        CustomObjectMapFull mapFull = getMapFullSavedLocally(server, coId, viewId, conditions, mapLayers);
        // updatedAt is the System.currentTimeMillis() value set by saveMapFull on each successful
        // save, so it records the last local write, not a server time; -1 means no stored map.
        return (mapFull != null) ? mapFull.getUpdatedAt() : -1;
    }

    @Override
    public void syncMap(String server, int coId, int viewId, String conditions, String mapLayers) throws StatusException {
        // A stored map supplies the hash needed for a diff request; without one, only a full
        // download is possible.
        CustomObjectMapFull mapFull = getMapFullSavedLocally(server, coId, viewId, conditions, mapLayers);
        if (mapFull != null) {
            syncMapDiff(mapFull, server, coId, viewId, conditions, mapLayers);
        } else {
            syncMapFully(server, coId, viewId, conditions, mapLayers);
        }
    }

    /**
     * Refreshes every stored map of the view with its own conditions and layers. Then, if none of
     * them passes COPredicates.mapFullWithoutRestrictions, it also downloads a map with null
     * conditions and layers. With nothing stored, it makes exactly one such full download and
     * returns.
     */
    @Override
    public void syncMaps(String server, int coId, int viewId) throws StatusException {
        List<CustomObjectMapFull> mapFulls = getAllMapsSavedLocally(server, coId, viewId);
        // getAllMapsSavedLocally returns an empty list rather than null on SQL errors, so the
        // empty check is the branch normally taken.
        if (mapFulls == null || mapFulls.isEmpty()){
            syncMapFully(server, coId, viewId, null, null);
            return;
        }
        for (CustomObjectMapFull mapFull : mapFulls) {
            syncMapDiff(mapFull, server, coId, viewId, mapFull.getConditions(), mapFull.getMapLayers());
        }
        CustomObjectMapFull mapFull = CollectionUtils.find(mapFulls, COPredicates.mapFullWithoutRestrictions());
        if (mapFull == null){
            syncMapFully(server, coId, viewId, null, null);
        }
    }

    /**
     * Asks the server for changes since the stored hash. An equal hash in the reply means nothing
     * changed, so nothing is saved and updatedAt keeps its old value. Otherwise the diff is merged
     * into the stored object and saved under the map's original user. A diff-too-large status
     * switches to a full download, which saves under the current default host user instead; any
     * other status is rethrown to the caller.
     */
    private void syncMapDiff(CustomObjectMapFull mapFull, String server, int coId, int viewId, String conditions, String mapLayers) throws StatusException {
        COSyncMapParameters syncMapParameters = new COSyncMapParameters();
        syncMapParameters.viewId = viewId;
        syncMapParameters.coId = coId;
        syncMapParameters.hash = mapFull.getHash();
        syncMapParameters.conditions = conditions;
        syncMapParameters.mapLayers = mapLayers;

        RequestTransmissionHolder transmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_MAP_DIFF)
                .setRequestParameters(syncMapParameters)
                .setResponseType(CustomObjectMapFull.class)
                .build();

        try {
            CustomObjectMapFull mapDiff = (CustomObjectMapFull) networkManager.execute(transmissionHolder);
            // Returning here also skips the COMapSavedEvent, so listeners only hear about maps
            // whose contents were rewritten.
            if (mapFull.getHash().equals(mapDiff.getHash())) return;
            CustomObjectMapFull updatedMap = merge(coId, mapFull, mapDiff);
            saveMapFull(server, coId, viewId, conditions, mapLayers, mapFull.getUser(), updatedMap);
        } catch (StatusException e) {
            // status 1300: the server requires a full map synchronization
            if (e.getStatus() == ResponseStatusProvider.CODE_CO_MAP_DIFF_TOO_LARGE){
                syncMapFully(server, coId, viewId, conditions, mapLayers);
            } else {
                throw e;
            }
        }
    }

    /**
     * Deletions are applied before updates, so a point that is both deleted and updated in one
     * diff ends up present. The new hash is adopted last, so the next diff request is based on the
     * merged state. The stored object is mutated and returned, not copied.
     */
    private CustomObjectMapFull merge(int coId, CustomObjectMapFull mapFull, CustomObjectMapFull mapDiff) {
        if (mapDiff.getDeleted() != null) {
            removeDeleted(coId, mapFull, mapDiff.getDeleted());
        }
        if (mapDiff.getUpdated() != null) {
            mergeUpdated(mapFull, mapDiff);
        }
        mapFull.setHash(mapDiff.getHash());
        return mapFull;
    }

    /**
     * Only layers that already exist in the stored map (found by alias) receive points; updated
     * layers with an unknown alias and groups without layers are skipped, so a diff cannot add new
     * layers here.
     */
    private void mergeUpdated(CustomObjectMapFull mapFull, CustomObjectMapFull mapDiff) {
        for (CustomObjectMapGroup group : mapDiff.getUpdated()) {
            if (group.getLayers() == null) continue;
            for (CustomObjectMapLayer layerDiff : group.getLayers()) {
                CustomObjectMapLayer layerFull = findLayer(mapFull, layerDiff.getAlias());
                if (layerDiff.getPoints() == null) {
                    continue;
                }
                if (layerFull == null) {
                    continue;
                }
                if (layerFull.getPoints() == null){
                    // The list is sized to the incoming point count because every diff point will
                    // be appended to it.
                    layerFull.setPoints(new ArrayList<CustomObjectMapPoint>(layerDiff.getPoints().size()));
                }
                for (CustomObjectMapPoint mapPoint : layerDiff.getPoints()) {
                    // Removing before adding makes each diff point replace any point the list
                    // holds as equal (by CustomObjectMapPoint.equals), moving it to the end; a
                    // point not present is simply appended.
                    layerFull.getPoints().remove(mapPoint);
                    layerFull.getPoints().add(mapPoint);
                }
            }
        }
    }

    /**
     * Returns the first layer in any group whose alias equals the given one; layers with a null
     * alias never match, and null data yields null.
     */
    private CustomObjectMapLayer findLayer(CustomObjectMapFull mapFull, String alias) {
        if (mapFull.getData() == null) return null;
        for (CustomObjectMapGroup group : mapFull.getData()) {
            if (group.getLayers() == null) continue;
            for (CustomObjectMapLayer layer : group.getLayers()) {
                if (layer.getAlias() == null) continue;
                if (layer.getAlias().equals(alias)) return layer;
            }
        }
        return null;
    }

    /**
     * Handles only deletion entries whose resource is "custom" (any case) and that list at least
     * one point. Points are removed from every layer of the stored map that belongs to coId. If
     * the map has no such layer, the method returns at once and leaves any remaining entries
     * unprocessed.
     */
    private void removeDeleted(int coId, CustomObjectMapFull mapFull, List<CustomObjectMapDeleted> deletedMapPoints) {
        for (CustomObjectMapDeleted mapDeleted : deletedMapPoints) {
            if (mapDeleted.resource == null) continue;
            if (mapDeleted.points == null || mapDeleted.points.isEmpty()) continue;
            /*
             Processing only custom object map points
            */
            if (mapDeleted.resource.equalsIgnoreCase("custom")) {
                List<CustomObjectMapLayer> currentCustomLayers = findCurrentObjectLayers(coId, mapFull);
                if (currentCustomLayers == null || currentCustomLayers.isEmpty()) return;
                for (CustomObjectMapLayer layer : currentCustomLayers) {
                    if (layer.getPoints() == null) continue;
                    // The filter keeps only the points that COPredicates.notDeletedMapPoints
                    // accepts for this deletion entry, editing the layer's list in place.
                    CollectionUtils.filter(layer.getPoints(), COPredicates.notDeletedMapPoints(mapDeleted));
                }
            }
        }
    }

    /**
     * Gathers every layer across all groups whose coId equals the given one. Returns null when the
     * map has no data and an empty list when nothing matches; the caller treats both alike.
     */
    private List<CustomObjectMapLayer> findCurrentObjectLayers(int coId, CustomObjectMapFull mapFull) {
        if (mapFull.getData() == null) return null;
        List<CustomObjectMapLayer> currentLayers = new ArrayList<>(3);
        for (CustomObjectMapGroup group : mapFull.getData()) {
            if (group.getLayers() == null) continue;
            for (CustomObjectMapLayer layer : group.getLayers()) {
                if (layer.getCoId() == coId) {
                    currentLayers.add(layer);
                }
            }
        }
        return currentLayers;
    }

    /**
     * Downloads the whole map for the key with no hash, so the server has no base to diff against.
     * A StatusException from execute propagates, and nothing is saved then.
     */
    private void syncMapFully(String server, int coId, int viewId, String conditions, String mapLayers) throws StatusException {
        COSyncMapParameters syncMapParameters = new COSyncMapParameters();
        syncMapParameters.coId = coId;
        syncMapParameters.viewId = viewId;
        syncMapParameters.conditions = conditions;
        syncMapParameters.mapLayers = mapLayers;

        RequestTransmissionHolder transmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_MAP_FULL)
                .setRequestParameters(syncMapParameters)
                .setResponseType(CustomObjectMapFull.class)
                .build();

        CustomObjectMapFull mapFull = (CustomObjectMapFull) networkManager.execute(transmissionHolder);

        // A freshly downloaded map is owned by the current default host user, the same user
        // getMapFullSavedLocally filters on.
        User defaultUser = userProvider.getCurrentDefaultHostUser();
        saveMapFull(server, coId, viewId, conditions, mapLayers, defaultUser, mapFull);
    }

    /**
     * Writes the key fields and the current time into the map before createOrUpdate, so the row
     * always matches the key it was synced for. The event is posted only after the write succeeds;
     * an SQLException is logged and swallowed, so callers cannot tell a save failed and no event
     * is sent.
     */
    private void saveMapFull(String server, int coId, int viewId, String conditions, String mapLayers, User user, CustomObjectMapFull mapFull) {
        try {
            mapFull.setBaseData(server, coId, viewId, conditions, mapLayers, user, System.currentTimeMillis());
            getMapFullDao().createOrUpdate(mapFull);
            eventBus.post(new COMapSavedEvent(server, coId, viewId));
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    private GeneralDao<CustomObjectMapFull, Integer> getMapFullDao() {
        return dbManager.getDao(CustomObjectMapFull.class);
    }

    /**
     * Uses the stored map when one exists for the exact key; only the server path sends the
     * corners to the server, while the local path clips points to the box itself.
     */
    @Override
    public List<CustomObjectMapGroup> getRecordsInArea(String server, int coId, int viewId, IGeoPoint northEast, IGeoPoint southWest,
                                                       String conditions, String mapLayers) throws StatusException {
        CustomObjectMapFull mapFull = getMapFullSavedLocally(server, coId, viewId, conditions, mapLayers);
        if (mapFull != null) {
            return getRecordsInAreaLocally(mapFull, server, coId, northEast, southWest);
        } else {
            return getRecordsInAreaFromServer(server, coId, viewId, northEast, southWest, conditions, mapLayers);
        }
    }

    /**
     * Null conditions or layers need IS NULL clauses because an SQL equality with NULL never
     * matches. If several rows fit, the first returned is used. An SQL error is logged and
     * reported as null, which callers read as "not saved", so syncMap would fall back to a full
     * download.
     */
    private CustomObjectMapFull getMapFullSavedLocally(String server, int coId, int viewId, String conditions, String mapLayers) {
        try {
            User defaultUser = userProvider.getCurrentDefaultHostUser();
            Where<CustomObjectMapFull, Integer> where = getMapFullDao().queryBuilder()
                    .where().eq("server", server)
                    .and().eq("co_id", coId)
                    .and().eq("view_id", viewId)
                    .and().eq("user", defaultUser.getUniqueId());
            if (conditions == null){
                where.and().isNull("conditions");
            } else {
                where.and().eq("conditions", conditions);
            }
            if (mapLayers == null){
                where.and().isNull("sysdef_maplayers");
            } else {
                where.and().eq("sysdef_maplayers", mapLayers);
            }
            List<CustomObjectMapFull> mapFullList = where.query();
            if (mapFullList.size() > 0) {
                return mapFullList.get(0);
            }
        } catch (SQLException e) {
            log.toError(e);
        }
        return null;
    }

    /**
     * Ignores conditions and layers, returning every stored map of the view for the current
     * default host user. On an SQL error it returns Collections.emptyList(), which is immutable.
     */
    private List<CustomObjectMapFull> getAllMapsSavedLocally(String server, int coId, int viewId) {
        try {
            User defaultUser = userProvider.getCurrentDefaultHostUser();
            return getMapFullDao().queryBuilder()
                    .where().eq("server", server)
                    .and().eq("co_id", coId)
                    .and().eq("view_id", viewId)
                    .and().eq("user", defaultUser.getUniqueId())
                    .query();
        } catch (SQLException e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    private List<CustomObjectMapGroup> getRecordsInAreaLocally(CustomObjectMapFull mapFull, String server, int coId,
                                                               IGeoPoint neIP, IGeoPoint swIP) {
        // osmdroid's BoundingBox takes north, east, south, west, which the north-east and
        // south-west corners supply in that order.
        BoundingBox box = new BoundingBox(neIP.getLatitude(), neIP.getLongitude(),
                swIP.getLatitude(), swIP.getLongitude());

        // Instances deleted on the client but maybe not yet on the server; their points are
        // dropped from the result together with points outside the box.
        Set<Integer> offlineDeleted = instanceProvider.getDeletedFromClientInstances(server, coId);

        List<CustomObjectMapGroup> groups = mapFull.getData();
        for (CustomObjectMapGroup group : groups){
            if (group.getLayers() == null || group.getLayers().isEmpty()){
                continue;
            }
            for (CustomObjectMapLayer layer : group.getLayers()){
                if (layer.getPoints() == null || layer.getPoints().isEmpty()){
                    continue;
                }
                // Filtering edits the point lists of the map object just loaded from the database.
                // Nothing is saved here, so the stored row keeps all its points.
                CollectionUtils.filter(layer.getPoints(), COPredicates.notDeletedMapPointsInBox(offlineDeleted, box));
            }
        }
        addOfflineEdits(server, groups);
        return groups;
    }

    private List<CustomObjectMapGroup> getRecordsInAreaFromServer(String server, int coId, int viewId,
                                                                  IGeoPoint neIP, IGeoPoint swIP,
                                                                  String conditions, String mapLayers) throws StatusException {
        COSyncMapParameters syncMapParameters = new COSyncMapParameters();
        syncMapParameters.coId = coId;
        syncMapParameters.viewId = viewId;
        syncMapParameters.conditions = conditions;
        syncMapParameters.mapLayers = mapLayers;
        // Bounds are sent only when both corners are given; otherwise the request has no area
        // limit.
        if (neIP != null && swIP != null){
            syncMapParameters.northEast = new COSyncMapParameters.Point(neIP);
            syncMapParameters.southWest = new COSyncMapParameters.Point(swIP);
        }

        RequestTransmissionHolder transmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_MAP)
                .setRequestParameters(syncMapParameters)
                .setResponseType(CustomObjectMapGroup[].class)
                .build();

        List<CustomObjectMapGroup> groups;
        CustomObjectMapGroup[] response = (CustomObjectMapGroup[]) networkManager.execute(transmissionHolder);
        if (response != null) {
            // Arrays.asList is wrapped in an ArrayList so the list is resizable; a null response
            // becomes an empty, modifiable list, so addOfflineEdits and callers can work on
            // either.
            groups = new ArrayList<>(Arrays.asList(response));
        } else {
            groups = new ArrayList<>(3);
        }
        addOfflineEdits(server, groups);
        return groups;
    }

    /**
     * Overlays offline edits onto points that are already in the result. The edited instances are
     * fetched once per co id per call and cached in the SparseArray. Layers without points or with
     * a co id of zero or below are skipped. A delete edit that did not fail to sync removes the
     * point; any other edit, including a failed delete, is attached to the point so the map can
     * mark it. Edits whose point is absent add nothing.
     */
    private void addOfflineEdits(String server, List<CustomObjectMapGroup> groups) {
        CustomInstanceProvider coInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        SparseArray<List<CustomInstance>> offlineEdits = new SparseArray<>();
        for (CustomObjectMapGroup group : groups){
            if (group.getLayers() == null || group.getLayers().isEmpty()){
                continue;
            }
            for (CustomObjectMapLayer layer : group.getLayers()){
                int coId = layer.getCoId();
                if (layer.getPoints() == null || layer.getPoints().isEmpty() || coId <= 0){
                    continue;
                }
                if (offlineEdits.get(coId) == null){
                    offlineEdits.put(coId, coInstanceProvider.getOfflineEditedInstances(server, coId));
                }
                if (offlineEdits.get(coId).isEmpty()){
                    continue;
                }
                for (CustomInstance edit : offlineEdits.get(coId)){
                    // Points are matched to edits by instance id through
                    // COPredicates.mapPointsWithId; only the first matching point in a layer is
                    // changed.
                    CustomObjectMapPoint mapPoint = CollectionUtils.find(layer.getPoints(), COPredicates.mapPointsWithId(edit.getID()));
                    if (mapPoint != null){
                        if (edit.getOfflineEdit().getType() == OfflineEdit.Type.DELETE && !edit.getOfflineEdit().isSyncedWithError()) {
                            layer.getPoints().remove(mapPoint);
                        } else {
                            mapPoint.setOfflineEdit(edit.getOfflineEdit());
                        }
                    }
                }
            }
        }
        offlineEdits.clear();
    }

    @Override
    public List<CustomObjectMapGroup> searchOnMap(String server, int coId, int viewId, String conditions, String query, int limit, int offset, List<SelectedMapLayers> layers) throws StatusException {
        COSyncMapParameters syncMapParameters = new COSyncMapParameters();
        syncMapParameters.coId = coId;
        syncMapParameters.viewId = viewId;
        syncMapParameters.conditions = conditions;
        syncMapParameters.query = query;
        syncMapParameters.limit = limit;
        syncMapParameters.offset = offset;
        syncMapParameters.layers = layers;

        RequestTransmissionHolder transmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_MAP_SEARCH)
                .setRequestParameters(syncMapParameters)
                .setResponseType(CustomObjectMapGroup[].class)
                .build();

        // Search always goes to the server and, unlike the area queries, applies no offline edits
        // to its result.
        CustomObjectMapGroup[] result = (CustomObjectMapGroup[]) networkManager.execute(transmissionHolder);
        if (result == null) {
            return Collections.emptyList();
        }
        // Arrays.asList gives a fixed-size list, and the empty case is immutable, so callers
        // cannot add or remove groups in either result.
        return Arrays.asList(result);
    }

    @Override
    public void checkInstanceIsOKByFilter(final String server, int coId, int viewId, final CustomInstance check) {
        if (check == null || check.isNew()) return;
        try {
            CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
            COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            CustomObject co = coProvider.getCustomBy(coId, server);
            CustomView view = viewProvider.getResource(server, coId, viewId);
            if (check.getStatus().equals(InstanceStatuses.DELETING)){
                log.toTrace(String.format("Remove instance %s from all map fulls by deleting status", check.getID()));
                removeInstanceFromLayers(server, coId, viewId, check.getID());
                return;
            }
            if (!instanceProvider.isSavedToDB(server, coId, check.getID())) return;
            CustomInstance referenceInstance = instanceProvider.getInstance(server, coId, check.getID());
            CustomFilterProvider filterProvider = DependencyInjector.getInstance(CustomFilterProvider.class);
            // The view filter is refreshed from the DB before matching so the check uses its
            // stored state; an instance that fails it leaves all map layers and no appearance work
            // follows.
            if (view.filter != null){
                filterProvider.refreshFromDB(view.filter);
                if (!CustomFilterHelper.matchesFilter(server, co, view.filter, referenceInstance)){
                    log.toTrace(String.format("Remove instance %s from all map fulls, not matches view filter", referenceInstance.getID()));
                    removeInstanceFromLayers(server, coId, viewId, referenceInstance.getID());
                    return;
                }
            }

            // Without an appearance or rules there are no layers to move the point between, so
            // stored maps stay as they are.
            Appearance appearance = getAppearance(server, coId, view);
            if (appearance == null || appearance.rules == null || appearance.rules.isEmpty()){
                return;
            }
            // Looks for an existing point in any stored map of the view; it is reused when the
            // instance is added to a layer.
            CustomObjectMapPoint mapPoint = findInstancePoint(server, coId, viewId, referenceInstance.getID());

            // separating appearance rules by CI filter match
            ArrayList<AppearanceRule> matchRules = new ArrayList<>(appearance.rules.size());
            ArrayList<AppearanceRule> notMatchRules = new ArrayList<>(appearance.rules.size());
            for (AppearanceRule rule : appearance.rules) {
                // Each rule's filter is matched through a new object built by CustomFilter's copy
                // constructor, not through rule.filter itself.
                CustomFilter cloned = new CustomFilter(rule.filter);
                if (CustomFilterHelper.matchesFilter(server, co, cloned, referenceInstance)) {
                    matchRules.add(rule);
                } else {
                    notMatchRules.add(rule);
                }
            }
            // A new point is built only when some rule matches and no stored map already holds
            // one. It needs a geo point from COFieldHelper; without one, mapPoint stays null and
            // crudInstanceInLayers can only remove the instance.
            if (matchRules.size() > 0 && mapPoint == null){
                log.toTrace(String.format(Locale.US, "Need create a new map point for ciId = %d", referenceInstance.getID()));
                IGeoPoint geoPoint = COFieldHelper.toGeoPoint(server, coId, referenceInstance);
                if (geoPoint != null){
                    referenceInstance.setGeoPoint(geoPoint);
                    mapPoint = new CustomObjectMapPoint(referenceInstance);
                    log.toTrace(String.format(Locale.US, "Created the new map point for ciId = %d", referenceInstance.getID()));
                }
            }

            crudInstanceInLayers(server, coId, viewId, referenceInstance.getID(), appearance.getId(), matchRules, notMatchRules, mapPoint);
        } catch (Exception e) {
            log.toError(e);
        }

    }

    /**
     * Strips the instance's points from every layer of every stored map for the view, whatever
     * their conditions. Each map is then saved and posts an event even when it held no such point.
     */
    private void removeInstanceFromLayers(String server, int coId, int viewId, int ciId) {
        List<CustomObjectMapFull> mapFulls = getAllMapsSavedLocally(server, coId, viewId);
        if (mapFulls.isEmpty()) return;
        for (CustomObjectMapFull mapFull : mapFulls) {
            ArrayList<CustomObjectMapGroup> groups = mapFull.getData();
            if (groups == null || groups.isEmpty()) {
                continue;
            }
            for (CustomObjectMapGroup group : groups) {
                ArrayList<CustomObjectMapLayer> layers = group.getLayers();
                if (layers == null || layers.isEmpty()) {
                    continue;
                }
                for (CustomObjectMapLayer layer : layers) {
                    // COPredicates.mapPointsWithoutId keeps only points whose id differs from
                    // ciId.
                    CollectionUtils.filter(layer.getPoints(), COPredicates.mapPointsWithoutId(ciId));
                }
            }
            saveMapFull(
                    server,
                    coId,
                    viewId,
                    mapFull.getConditions(),
                    mapFull.getMapLayers(),
                    mapFull.getUser(),
                    mapFull
            );
        }
    }

    /**
     * Returns the first point with the instance id found across all stored maps of the view, or
     * null. The object belongs to the map copy loaded in this call.
     */
    private CustomObjectMapPoint findInstancePoint(String server, int coId, int viewId, int ciId) {
        log.toTrace(String.format("Find instance point %s from all map fulls", ciId));
        List<CustomObjectMapFull> mapFulls = getAllMapsSavedLocally(server, coId, viewId);
        if (mapFulls.isEmpty()) return null;
        for (CustomObjectMapFull mapFull : mapFulls) {
            ArrayList<CustomObjectMapGroup> groups = mapFull.getData();
            if (groups == null || groups.isEmpty()) {
                continue;
            }
            for (CustomObjectMapGroup group : groups) {
                ArrayList<CustomObjectMapLayer> layers = group.getLayers();
                if (layers == null || layers.isEmpty()) {
                    continue;
                }
                for (CustomObjectMapLayer layer : layers) {
                    CustomObjectMapPoint mapPoint = CollectionUtils.find(layer.getPoints(), COPredicates.mapPointsWithId(ciId));
                    if (mapPoint != null){
                        return mapPoint;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only layers built from the given appearance are touched, and a layer corresponds to a rule
     * when its name equals the rule's nameOnLegend. For example, with rules "Open" and "Closed"
     * and an instance matching only "Closed", its point is filtered out of the "Open" layer and
     * placed once in the "Closed" layer. Every stored map is saved afterwards.
     */
    private void crudInstanceInLayers(String server, int coId, int viewId, int ciId, int appearanceId, ArrayList<AppearanceRule> matchRules, ArrayList<AppearanceRule> notMatchRules, CustomObjectMapPoint mapPoint) {
        List<CustomObjectMapFull> mapFulls = getAllMapsSavedLocally(server, coId, viewId);
        if (mapFulls.isEmpty()) return;
        for (CustomObjectMapFull mapFull : mapFulls) {
            ArrayList<CustomObjectMapGroup> groups = mapFull.getData();
            if (groups == null || groups.isEmpty()){
                continue;
            }
            for (CustomObjectMapGroup group : groups) {
                ArrayList<CustomObjectMapLayer> layers = group.getLayers();
                if (layers == null || layers.isEmpty()){
                    continue;
                }
                for (CustomObjectMapLayer layer : layers) {
                    if (layer.getAppearanceId() != appearanceId) {
                        continue;
                    }

                    for (AppearanceRule rule : notMatchRules) {
                        if (layer.getName().equals(rule.nameOnLegend)) {
                            log.toTrace(String.format("Remove instance %s from layer %s for appearance rule %s", ciId, layer.getAlias(), rule.nameOnLegend));
                            CollectionUtils.filter(layer.getPoints(), COPredicates.mapPointsWithoutId(ciId));
                        }
                    }

                    // With no point to place, the loop stops after the removals, so a layer can
                    // lose the instance but never gain it.
                    if (mapPoint == null) {
                        continue;
                    }

                    for (AppearanceRule rule : matchRules) {
                        if (layer.getName().equals(rule.nameOnLegend)) {
                            log.toTrace(String.format("Add instance %s to layer %s for appearance rule %s", ciId, layer.getAlias(), rule.nameOnLegend));
                            if (layer.getPoints() == null) {
                                layer.setPoints(new ArrayList<CustomObjectMapPoint>(1));
                            }
                            // Any older point with the same id is dropped before adding, so
                            // repeated calls leave a single point per instance in each layer.
                            CollectionUtils.filter(layer.getPoints(), COPredicates.mapPointsWithoutId(ciId));
                            layer.getPoints().add(mapPoint);
                        }
                    }

                }
            }
            saveMapFull(
                    server,
                    coId,
                    viewId,
                    mapFull.getConditions(),
                    mapFull.getMapLayers(),
                    mapFull.getUser(),
                    mapFull
            );
        }
    }

    /**
     * Loads the co's appearances and keeps only the one whose id is the view's appearance,
     * filtering the returned list in place. When none are loaded it starts syncResource, but the
     * list is not read again, so that call returns null and checkInstanceIsOKByFilter stops before
     * moving any point.
     */
    private Appearance getAppearance(String server, int coId, final CustomView view) {
        CustomResourceProvider<Appearance> appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
        List<Appearance> appearances = appearancesProvider.getResources(server, coId);
        if (appearances == null || appearances.isEmpty()){
            appearancesProvider.syncResource(server, coId);
        } else {
            CollectionUtils.filter(appearances, COPredicates.appearanceById(view.appearance));
        }
        if (appearances != null && !appearances.isEmpty()){
            return appearances.get(0);
        }
        return null;
    }
}
