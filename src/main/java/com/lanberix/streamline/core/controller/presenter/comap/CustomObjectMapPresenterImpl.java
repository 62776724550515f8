/*
 * Drives a map screen of custom object records. It takes the visible area from the view, loads the
 * records in that area, merges them with offline additions, edits and deletions, and hands the
 * result to a MapPinsManager that draws the pins. Area loads are debounced on a java.util.Timer:
 * each SyncAreaTimerTask starts a ShowLayersDataTask on the UI thread, and that task fetches in
 * the background and draws the pins in onPostExecute. Full map downloads run one at a time on a
 * single-thread executor. onViewDetach cancels the timer and shuts down the executor, and
 * onViewCreated builds both again, so any sync must come after onViewCreated. Pin clicks, quick
 * search, legend toggles and cache area creation are also handled here and routed to the view, the
 * pins manager or small AsyncTasks.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.COMapRecordsOfflineRetriever;
import com.lanberix.streamline.co.delegates.COMapRecordsOfflineRetrieverImpl;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomMapProvider;
import com.lanberix.streamline.co.providers.CustomMapProviderImpl;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapLayer;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapPoint;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;
import com.lanberix.streamline.co.ui.fragments.comap.MapLayerResource;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.entity.MapCacheItem;
import com.lanberix.streamline.core.entity.RangeDialogValue;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.AsyncTaskHelper;
import com.lanberix.streamline.core.json.parameters.custom.SelectedMapLayers;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.COMapSavedEvent;
import com.lanberix.streamline.events.CustomInstanceOfflineEditSyncEvent;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.MapCachedAreasFragment;
import com.lanberix.streamline.ui.fragments.map.Pin;
import com.lanberix.streamline.ui.widget.LegendView;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class CustomObjectMapPresenterImpl implements CustomObjectMapPresenter {

    /**
     * The logger is keyed by the presenter interface, not by this implementation class.
     */
    static final Logger log = LoggerFactory.getLogger(CustomObjectMapPresenter.class);

    /**
     * Config flag for the caching tip. It defaults to true when read in onViewCreated and is
     * stored as false once the tip is closed.
     */
    private static final String KEY_SHOW_CACHE_TIP = "co_map_fragment_show_cache_tip";

    /**
     * Built lazily by enableMapGroups from the first loaded groups and the appearance. It is then
     * reused for every later area load of this presenter.
     */
    Predicate<CustomObjectMapGroup> enabledMapGroupsPredicate;

    /**
     * Filled once, in the background, from recordsOfflineRetriever on the first area load. It is
     * then kept for the presenter's lifetime.
     */
    Appearance appearance;

    CustomObjectMapView view;
    /**
     * Holds the loaded groups, the current layers mode and the last synced projection and zoom.
     * Scroll checks and search compare against these.
     */
    MapPinsManager mapPinsManager;
    private CustomInstanceProvider instanceProvider;
    L10NProvider l10n;
    CustomMapProvider mapProvider;
    private NavigationManager navigationManager;
    DeviceManager deviceManager;
    private ConfigProvider configProvider;
    ToastProvider toastProvider;
    StreamlineResourceProvider resourceProvider;

    /**
     * Single-thread pool, so full map syncs run one after another in the order they were
     * submitted. After shutdown in onViewDetach, new submissions are rejected until onViewCreated
     * builds a fresh pool.
     */
    private ExecutorService tasksExecutor;

    /**
     * Created in onViewCreated. sync schedules on it, so a sync on a visible view needs
     * onViewCreated to have run first.
     */
    private Timer timer;
    /**
     * The most recent scheduled area load. Each sync call cancels it before replacing it, so at
     * most one is pending.
     */
    private SyncAreaTimerTask syncAreaTimerTask;
    /**
     * Created on the first area load with the server, coId and viewId read at that moment. It is
     * then reused, and it also serves the offline fallback.
     */
    COMapRecordsOfflineRetriever recordsOfflineRetriever;

    /**
     * Snapshot of projection and zoom taken when zooming to the user's position. It stays null
     * until that happens, and while it is null zoom back does nothing.
     */
    private MapState lastMapState;

    /**
     * Only resolves dependencies and creates the executor. The timer and the pins manager's view
     * are set up later in onViewCreated.
     */
    public CustomObjectMapPresenterImpl(CustomObjectMapView view) {
        this.view = view;
        this.instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        this.mapProvider = DependencyInjector.getInstance(CustomMapProviderImpl.class);
        this.resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        this.l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        this.navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        this.configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        this.toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        this.deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        this.mapPinsManager = new MapPinsManagerImpl();
        this.tasksExecutor = Executors.newFixedThreadPool(1);
    }

    /**
     * Replaces only this presenter's reference. The pins manager keeps the view it received in
     * onViewCreated until that runs again.
     */
    public void setView(CustomObjectMapView view) {
        this.view = view;
    }

    @Override
    public void onMenuSyncClick() {
        // Not quiet, so the action bar progress is shown while the full map downloads.
        syncMapFull(false);
    }

    @Override
    public void onMenuCacheAreasClick() {
        NavigationPage navPage = new NavigationPage.Builder()
                .buildForClass(MapCachedAreasFragment.class);
        navigationManager.navigateTo(navPage);
    }

    @Override
    public void onViewDetach() {
        // Cancelling the pending timer task also cancels its running ShowLayersDataTask, so no
        // pins are drawn after detach. shutdown lets an already submitted full sync finish but
        // accepts no new ones.
        if (syncAreaTimerTask != null) {
            syncAreaTimerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        tasksExecutor.shutdown();
    }

    @Override
    public void onViewCreated() {
        // The pins manager needs the view before any data reaches it.
        mapPinsManager.setView(view);
        // A new Timer on every creation, because a cancelled java.util.Timer cannot schedule tasks
        // again.
        timer = new Timer();
        // A detach shut the previous pool down, so a fresh one is needed for this view's full
        // syncs.
        if (tasksExecutor.isShutdown()) {
            tasksExecutor = Executors.newFixedThreadPool(1);
        }

        {//tip
            boolean showCachingTip = configProvider.getBoolBy(KEY_SHOW_CACHE_TIP, true);
            if (showCachingTip && view.isVisible()) {
                view.showCacheTip();
            }
        }

        // Missing arguments or a missing key both give MapMode.NORMAL. The same rule applies to
        // FormMode below.
        MapMode mode = findMode(view.getArguments());
        changeMode(mode);

        FormMode formMode = findFormMode(view.getArguments());
        changeFormMode(formMode);

        view.updateTitle();
        view.addMyPositionToMap();

        // Zoom is applied before the center is set, so the first area load reads a projection at
        // this zoom.
        int zoom = getMapZoom();
        view.getMapView().getController().setZoom(zoom);

        final GeoPoint mapCenter = getMapCenter();

        // When the arguments hold no stored last seen center, the screen counts as opened for the
        // first time. That choice decides the quiet full sync and the record animation below.
        boolean openedFirstTime = !view.getArguments().containsKey("co_map_last_seen_map_center");

        // On a first opening with a full local copy already saved, that copy is refreshed in the
        // background without showing progress.
        if (openedFirstTime && isMapFullSavedLocally()) {
            syncMapFull(true);
        }

        // Passed to the first area load and run in its onPostExecute before the pins are drawn.
        // Scroll events are therefore listened to only after that first load succeeds, and nothing
        // happens if the view is gone by then.
        final Runnable syncCallback = new Runnable() {
            @Override
            public void run() {
                if (!view.isVisible()) {
                    return;
                }
                view.listenMapScrollEvents();
            }
        };

        // Opened for a specific record: after 500 ms the map animates to the record's point above
        // the form. The area load is then scheduled 1000 ms later, about 1.5 s after this call in
        // total.
        if (view.getArguments().containsKey("co_map_map_record") && openedFirstTime) {
            view.getMapView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.animateToPointOverMapForm(mapCenter);
                    sync(1000, syncCallback);
                }
            }, 500);
        } else {
            // In every other case the center is set at once and the area load runs after 1000 ms.
            view.getMapView().getController().setCenter(mapCenter);
            sync(1000, syncCallback);
        }
    }

    /**
     * A full local copy is looked up by the tuple server, coId, viewId, conditions and mapLayers.
     * A change in any of them counts as a different map.
     */
    boolean isMapFullSavedLocally() {
        String server = view.getServer();
        int coId = view.getCOIdArg();
        int viewId = view.getViewIdArg();
        String conditions = view.getConditionsArg();
        String mapLayers = view.getMapLayersArg();
        return mapProvider.isMapSavedLocally(server, coId, viewId, conditions, mapLayers);
    }

    /**
     * Runs on the executor thread. A StatusException from syncMap is only logged, and the progress
     * is still hidden afterwards when it was shown.
     */
    void syncMapFull(final boolean isQuietly) {
        Runnable syncMapFullTask = new Runnable() {
            @Override
            public void run() {
                if (!isQuietly) {
                    view.showActionbarProgress();
                }

                String server = view.getServer();
                int coId = view.getCOIdArg();
                int viewId = view.getViewIdArg();
                String conditions = view.getConditionsArg();
                String mapLayers = view.getMapLayersArg();
                try {
                    mapProvider.syncMap(server, coId, viewId, conditions, mapLayers);
                } catch (StatusException ex) {
                    log.toError(ex);
                }

                if (!isQuietly) {
                    view.hideActionbarProgress();
                }
            }
        };

        tasksExecutor.submit(syncMapFullTask);
    }

    private MapMode findMode(Bundle args) {
        MapMode result = MapMode.NORMAL;
        if (args != null && args.containsKey("co_map_map_mode")) {
            result = (MapMode) args.getSerializable("co_map_map_mode");
        }
        return result;
    }

    private FormMode findFormMode(Bundle args) {
        FormMode result = FormMode.NORMAL;
        if (args != null && args.containsKey("co_map_form_mode")) {
            result = (FormMode) args.getSerializable("co_map_form_mode");
        }
        return result;
    }

    @Override
    public void changeMode(MapMode mode) {
        view.setMode(mode);
        switch (mode) {
            case NORMAL: {
                view.setQuickSearchVisible(view.getCustomView().canSearchOnMap());
                view.setQuickLegendVisible(view.getCustomView().showQuickLegend);
                view.setPickLocationViewVisible(false);
                break;
            }
            case SELECT_LOCATION: {
                view.setQuickSearchVisible(false);
                view.setQuickLegendVisible(false);
                view.setPickLocationViewVisible(true);
            }
            default:
                break;
        }
    }

    @Override
    public void changeFormMode(FormMode mode) {
        view.setFormMode(mode);
    }

    /**
     * Order: the zoom argument, then the "tracking_zoom" config, then the map's max zoom minus 12,
     * with -1 meaning not set. Example: neither is given and the max zoom is 19, so the map opens
     * at zoom 7.
     */
    private int getMapZoom() {
        int result = view.getArguments().getInt("co_map_zoom_level", -1);
        if (result == -1) {// get from config if not given in arguments
            result = configProvider.getIntBy("tracking_zoom", -1);
        }

        if (result == -1) {//default value
            result = (int) view.getMapView().getMaxZoomLevel() - 12;
        }
        return result;
    }

    /**
     * Order: the stored last seen center, then the record's point, then the user's position, then
     * the config tracking coordinates. A point at exactly (0, 0) counts as unknown for the record
     * and the user position, so the next source is tried.
     */
    private GeoPoint getMapCenter() {
        GeoPoint result = view.getArguments().getParcelable("co_map_last_seen_map_center");
        if (result != null) {
            return result;
        }

        if (view.getArguments().containsKey("co_map_map_record")) {
            result = getMapRecordPoint();
            if (result != null && !(result.getLatitude() == 0 && result.getLongitude() == 0)) {
                return result;
            }
        }

        result = view.getMyPosition();
        // If the position is still (0, 0) and neither config value is set, getTrackingLocation
        // gives (0, 0) and the map centers there.
        if (result.getLatitude() == 0 && result.getLongitude() == 0) {
            Location trackingLocation = getTrackingLocation();
            result = new GeoPoint(trackingLocation.getLatitude(), trackingLocation.getLongitude());
        }

        return result;
    }

    /**
     * Each coordinate stays 0 when its config string is empty or null. A non-numeric string makes
     * Double.parseDouble throw NumberFormatException.
     */
    private Location getTrackingLocation() {
        double latitude = 0;
        String latitudeStr = configProvider.getStringBy("tracking_latitude");
        if (!TextUtils.isEmpty(latitudeStr)) {
            latitude = Double.parseDouble(latitudeStr);
        }
        double longitude = 0;
        String longitudeStr = configProvider.getStringBy("tracking_longitude");
        if (!TextUtils.isEmpty(longitudeStr)) {
            longitude = Double.parseDouble(longitudeStr);
        }
        Location result = new Location("tracking_location");
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        return result;
    }

    /**
     * Called only when the record argument is present. It returns null when the instance cannot be
     * found locally or has no geo point.
     */
    private GeoPoint getMapRecordPoint() {
        int customId = view.getArguments().getInt("co_map_map_record");
        int coId = view.getCOIdArg();
        CustomInstance customInstance = instanceProvider.getInstance(view.getServer(), coId, customId);
        if (customInstance != null) {
            IGeoPoint geopoint = COFieldHelper.toGeoPoint(view.getServer(), coId, customInstance);
            if (geopoint != null) {
                return new GeoPoint(geopoint.getLatitude(), geopoint.getLongitude());
            }
        }

        return null;
    }

    @Override
    public void onLegendCheckChanged(LegendView.LegendItem legendItem, boolean isChecked) {
        // Legend changes rebuild pins from data already loaded and make no new request. The same
        // holds for group toggles below.
        mapPinsManager.rebuildAndShowCurrentData();
    }

    @Override
    public void onGroupCheckChanged(LegendView.LegendGroup legendGroup, boolean isChecked) {
        mapPinsManager.rebuildAndShowCurrentData();
    }

    @Override
    public void onZoomToMyLocationClick() {
        view.showMyPositionAtStreetLevel();
        // State is captured right after asking the view to show the position at street level.
        // onZoomBackToDefaultClick later zooms to this bounding box and zoom level.
        lastMapState = new MapState(view.getCurrentProjection(), view.getMapView().getZoomLevel());
    }

    @Override
    public void onZoomBackToDefaultClick() {
        if (lastMapState != null) {
            log.toInfo("Zoom to last map state");
            view.zoomTo(lastMapState.getProjection().getBoundingBox(), lastMapState.getZoomLevel());
        }
    }

    @Override
    public Projection getLastSyncedProjection() {
        return mapPinsManager.getLastSyncedProjection();
    }

    @Override
    public void onMapScroll() {
        // While search results are on screen, scrolling does not reload area pins, which keeps the
        // search pins in place.
        if (view.isShowingSearchResults()) {
            return;
        }

        // When the viewport is still inside the last synced box, nothing is fetched, but the
        // current projection becomes the new reference. Example: zooming in shrinks the reference
        // box, so a later scroll beyond that smaller box triggers a load even inside the first
        // one.
        boolean needSync = needSyncOnScroll();
        if (needSync) {
            sync(1000);
        } else {
            mapPinsManager.setLastSyncedProjection(view.getCurrentProjection());
        }
    }

    @Override
    public void onSaveAreaForCacheClick(int minZoomLevel, int maxZoomLevel, RangeDialogValue rangeDialogValue) {
        new CreateNewCacheTask(minZoomLevel, maxZoomLevel, rangeDialogValue).execute();
    }

    @Override
    public void onCacheTipClose() {
        // Persisted, so the tip no longer appears in later onViewCreated calls.
        configProvider.putBoolean(KEY_SHOW_CACHE_TIP, false);
    }

    @Override
    public void onZoomToPinsStarted() {

    }

    @Override
    public void onPinClick(CustomObjectPin customObjectPin) {
        view.hideLegend();
        // One item, or several items that are all the same custom record, opens that record
        // directly. Any mix shows a list to choose from.
        if (customObjectPin.getItems().size() == 1 || isSameCustomInstance(customObjectPin.getItems())) {
            onPinItemClick(customObjectPin.getItems().get(0));
        } else {
            view.showPinItems(customObjectPin.getItems());
        }
    }

    /**
     * True only when every item, the first one included, is a CUSTOM layer with the first item's
     * coId and point ID. The list must be non-empty because get(0) is read first.
     */
    private boolean isSameCustomInstance(List<CustomObjectPin.Item> items) {
        boolean result = true;
        int coId = items.get(0).layer.getCoId();
        int id = items.get(0).point.getID();

        for (CustomObjectPin.Item item : items) {
            if (!(item.layer.getResource() == MapLayerResource.CUSTOM &&
                    coId == item.layer.getCoId() &&
                    id == item.point.getID())) {
                result = false;
                break;
            }
        }

        return result;
    }

    @Override
    public void onPinItemClick(CustomObjectPin.Item item) {
        CustomObjectMapLayer layer = item.layer;
        CustomObjectMapPoint point = item.point;

        int id = point.getID();

        // CUSTOM opens the record form, while USER and SITE load a details table in the
        // background. Any other resource type is ignored.
        if (layer.getResource() == MapLayerResource.CUSTOM) {
            //custom => open point
            view.animateToPointOverMapForm(point.getGeoPoint());
            view.showCustomInstance(layer.getCoId(), id);
        } else if (layer.getResource() == MapLayerResource.USER) {
            //user => show user info
            view.prepareDetailsForUserView();
            AsyncTaskHelper.execute(new LoadDetailsTask(MapLayerResource.USER, id));
        } else if (layer.getResource() == MapLayerResource.SITE) {
            view.prepareDetailsForSiteView();
            AsyncTaskHelper.execute(new LoadDetailsTask(MapLayerResource.SITE, id));
        }
    }

    @Override
    public void onSearchStopClick() {
        log.toInfo("Search stop clicked");
        showLastSyncedProjection();
    }

    /**
     * Nothing happens unless an earlier sync stored a projection and a zoom level above 0.
     */
    private void showLastSyncedProjection() {
        Projection lastSynced = mapPinsManager.getLastSyncedProjection();
        if (lastSynced != null && mapPinsManager.getLastSyncedZoomLevel() > 0) {
            log.toInfo("Zoom to last synced projection");
            view.zoomTo(lastSynced.getBoundingBox(), mapPinsManager.getLastSyncedZoomLevel());
        }
    }

    @Override
    public void onMapFormClosed() {
        // Delay 0 schedules the area reload right away, so changes made in the form show up. The
        // saved map event below does the same.
        sync(0);
    }

    @Override
    public void onOfflineEditSyncEvent(CustomInstanceOfflineEditSyncEvent event) {
        // Only while pins are shown is the edited record applied to them. Otherwise the next area
        // load picks it up.
        if (mapPinsManager.hasVisiblePins()) {
            mapPinsManager.showCurrentData(event.object, event.instance);
        }
    }

    @Override
    public void onCOMapSavedEvent(COMapSavedEvent event) {
        sync(0);
    }

    /**
     * Runs on the caller's thread and may throw StatusException from searchOnMap. It flattens
     * groups, then layers, then points into the result, with each point used as a QuickSearchItem.
     * Pin changes are posted to the UI thread through runOnUI.
     */
    @Override
    public List<QuickSearchItem> findInstancesByQueryOnServer(int coId, int viewId, int offset, String query) throws StatusException {
        List<SelectedMapLayers> selectedMapLayers = mapPinsManager.getSelectedLayers();
        List<CustomObjectMapGroup> groups = mapProvider.searchOnMap(view.getServer(), coId, viewId,
                view.getConditionsArg(), query,
                instanceProvider.getInstancesSyncLimit(), offset, selectedMapLayers);

        // Starts with capacity 30 and is trimmed once filled.
        ArrayList<QuickSearchItem> result = new ArrayList<>(30);
        for (CustomObjectMapGroup group : groups) {
            ArrayList<CustomObjectMapLayer> layers = group.getLayers();
            for (CustomObjectMapLayer layer : layers) {
                ArrayList<CustomObjectMapPoint> points = layer.getPoints();
                for (CustomObjectMapPoint point : points) {
                    result.add(point);
                }
            }
        }
        result.trimToSize();

        // Switches the pins manager to search results. The next ShowLayersDataTask switches it
        // back to NORMAL.
        mapPinsManager.changeMode(MapLayersMode.QUICK_SEARCH);
        mapPinsManager.onSearchResultsReceived(groups, view);
        // Read before posting, so the UI runnable zooms to the pins from this search even if
        // another search follows.
        final List<Pin> searchResultPins = mapPinsManager.getSearchResultPins();
        view.runOnUI(new Runnable() {
            @Override
            public void run() {
                mapPinsManager.showCurrentData();
                if (searchResultPins != null && !searchResultPins.isEmpty()) {
                    view.zoomToMyPositionWithPins(searchResultPins);
                }
            }
        });

        return result;
    }

    @Override
    public List<QuickSearchItem> getItemsByOffset(String query, int offset) throws StatusException {
        // The paging variant uses the coId and viewId from the view arguments.
        return findInstancesByQueryOnServer(view.getCOIdArg(), view.getViewIdArg(), offset, query);
    }

    @Override
    public int geItemsSyncLimit() {
        return instanceProvider.getInstancesSyncLimit();
    }

    @Override
    public void onReturnToDefaultView() {
        // Runs the same check as a scroll, so leaving search reloads the area only when the
        // viewport left the last synced box.
        onMapScroll();
    }

    protected void sync(long delay) {
        sync(delay, null);
    }

    /**
     * Debounce: each call cancels the pending load and schedules a new one, so only the last call
     * within the delay runs. Example: calls at 0 ms and 400 ms with delay 1000 give one load at
     * 1400 ms. Negative delays become 0. An invisible view schedules nothing and leaves any
     * pending task in place.
     */
    protected void sync(long delay, Runnable callback) {
        if (!view.isVisible()) {
            return;
        }

        if (syncAreaTimerTask != null) {
            syncAreaTimerTask.cancel();
        }

        syncAreaTimerTask = new SyncAreaTimerTask(callback);
        timer.schedule(syncAreaTimerTask, delay <= 0 ? 0 : delay);
    }

    /**
     * A load is needed when there is no earlier sync or no current projection, or when any corner
     * of the viewport lies outside the last synced box. Example: last box lat 10..20 and current
     * box lat 12..21 puts the north corners outside, so the result is true.
     */
    private boolean needSyncOnScroll() {
        boolean needSync = false;
        Projection lastSync = mapPinsManager.getLastSyncedProjection();
        Projection currentProjection = view.getCurrentProjection();

        if (lastSync != null && currentProjection != null) {
            // Northeast and southwest come from the projection itself. The other two corners are
            // built from its bounding box.
            IGeoPoint pointTopRight = currentProjection.getNorthEast();
            IGeoPoint pointBottomLeft = currentProjection.getSouthWest();
            BoundingBox boundingBox = currentProjection.getBoundingBox();

            GeoPoint pointTopLeft = new GeoPoint(
                    boundingBox.getLatNorth(), boundingBox.getLonWest());
            GeoPoint pointBottomRight = new GeoPoint(
                    boundingBox.getLatSouth(), boundingBox.getLonEast());

            boundingBox = lastSync.getBoundingBox();

            if (!containsIncluding(boundingBox, pointTopRight)) {
                needSync = true;
            } else if (!containsIncluding(boundingBox, pointTopLeft)) {
                needSync = true;
            } else if (!containsIncluding(boundingBox, pointBottomRight)) {
                needSync = true;
            } else if (!containsIncluding(boundingBox, pointBottomLeft)) {
                needSync = true;
            }
        } else {
            needSync = true;
        }
        return needSync;
    }

    /**
     * The edges count as inside, so a viewport exactly equal to the last box needs no sync.
     */
    private boolean containsIncluding(BoundingBox bb, IGeoPoint geoPoint) {
        double latitude = geoPoint.getLatitude();
        double longitude = geoPoint.getLongitude();

        return latitude <= bb.getLatNorth() &&
                latitude >= bb.getLatSouth() &&
                longitude <= bb.getLonEast() &&
                longitude >= bb.getLonWest();
    }

    /**
     * Runs on the Timer thread. It creates one ShowLayersDataTask and posts its execution to the
     * UI thread, as Android requires for AsyncTask.
     */
    final class SyncAreaTimerTask extends TimerTask {

        ShowLayersDataTask showLayersDataTask;
        private Runnable callback;

        public SyncAreaTimerTask(Runnable callback) {
            this.callback = callback;
        }

        /**
         * Cancelling also interrupts the running AsyncTask, whose onPostExecute then skips
         * drawing, so a replaced load never draws stale pins.
         */
        @Override
        public boolean cancel() {
            if (showLayersDataTask != null) {
                showLayersDataTask.cancel(true);
            }
            return super.cancel();
        }

        @Override
        public void run() {
            // Each timer task starts at most one AsyncTask. A second run of the same instance is
            // logged and ignored.
            if (showLayersDataTask != null) {
                log.toError("Show layers data task is already executed");
                return;
            }

            showLayersDataTask = new ShowLayersDataTask(callback);

            // If the view is hidden, the task is created but never executed, and a later cancel
            // still reaches it.
            if (view.isVisible()) {
                view.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        AsyncTaskHelper.execute(showLayersDataTask);
                    }
                });
            }
        }
    }

    /**
     * The area bounds, conditions and layers are captured in doInBackground. The merge helpers and
     * the offline fallback then use those same values.
     */
    final class ShowLayersDataTask extends AsyncTask<Object, Void, Void> {

        private StatusException exception;
        private Runnable callback;
        private IGeoPoint northEast;
        private IGeoPoint southWest;

        private String conditions;
        private String mapLayers;

        public ShowLayersDataTask(Runnable callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            String msg = "53010 -> onPreExecute start";
            log.toDebug(msg);
            // A hidden view gets no progress indicator. The load itself still runs.
            if (!view.isVisible()) {
                return;
            }
            super.onPreExecute();
            view.showActionbarProgress();
            msg = "53010 -> onPreExecute end";
            log.toDebug(msg);
        }

        @Override
        protected Void doInBackground(Object... params) {
            String msg = "53010 -> doInBackground start";
            log.toDebug(msg);
            // Cancellation can happen between scheduling and the background start, in which case
            // nothing is fetched.
            if (isCancelled()) {
                String message = "53010 -> doInBackground cancelled";
                log.toDebug(message);
                return null;
            }

            try {
                String server = view.getServer();
                int coId = view.getCOIdArg();
                int viewId = view.getViewIdArg();
                if (recordsOfflineRetriever == null) {
                    recordsOfflineRetriever = new COMapRecordsOfflineRetrieverImpl(server, coId, viewId);
                }

                if (appearance == null) {
                    appearance = recordsOfflineRetriever.getAppearance();
                }

                conditions = view.getConditionsArg();
                mapLayers = view.getMapLayersArg();

                northEast = view.getCurrentProjection().getNorthEast();
                southWest = view.getCurrentProjection().getSouthWest();
                // Going back to NORMAL drops quick search mode before the new area data arrives.
                mapPinsManager.changeMode(MapLayersMode.NORMAL);
                // Order matters: online records first, then recently added offline ones, then
                // offline edits and deletions, and group filtering last, so offline additions are
                // filtered too. Only then does the pins manager receive the list.
                List<CustomObjectMapGroup> groups = mapProvider.getRecordsInArea(server,
                        coId, viewId, northEast, southWest, conditions, mapLayers);
                addRecentlyAddedRecords(groups);
                applyOfflineChangedRecords(groups);
                enableMapGroups(groups);
                mapPinsManager.onDataReceived(groups, view);

                // When no full local copy exists for the current key, a quiet full sync is queued
                // on the executor.
                if (!isMapFullSavedLocally()) {
                    syncMapFull(true);
                }

            } catch (StatusException ex) {
                log.toError(ex);

                // Only the no-internet status falls back to locally stored records, with the
                // offline-edit flag false. The result becomes the pin data, with a null list
                // turned into an empty one. Any other status is kept for onPostExecute to show as
                // a toast.
                if (ex.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {//status -3 => fall back to offline data
                    Pair<List<CustomObjectMapGroup>, List<Integer>> result = recordsOfflineRetriever.find(northEast,
                            southWest, conditions, mapLayers, false);
                    List<CustomObjectMapGroup> groups = result.first;
                    if (groups == null) {
                        groups = new ArrayList<CustomObjectMapGroup>();
                    }
                    mapPinsManager.onDataReceived(groups, view);
                } else {
                    exception = ex;
                }
            } catch (Exception e) {
                log.toError(e);
            }

            msg = "53010 -> doInBackground end";
            log.toDebug(msg);
            return null;
        }

        /**
         * Appends records added offline inside the captured area, which needs the list from
         * getRecordsInArea to accept additions.
         */
        private void addRecentlyAddedRecords(List<CustomObjectMapGroup> groups) {
            List<CustomObjectMapGroup> recentlyAdded = recordsOfflineRetriever.recentlyAdded(northEast, southWest, conditions, mapLayers);
            groups.addAll(recentlyAdded);
        }

        /**
         * find with true returns offline-edited groups and a list of deleted IDs. Edited points
         * already present online are folded into the online copies, the rest are appended only if
         * any point remains, and deleted IDs are filtered out of every group.
         */
        private void applyOfflineChangedRecords(List<CustomObjectMapGroup> groups) {
            Pair<List<CustomObjectMapGroup>, List<Integer>> result =
                    recordsOfflineRetriever.find(northEast, southWest, conditions, mapLayers, true);

            List<CustomObjectMapGroup> offlineEdited = result.first;
            if (offlineEdited != null && !offlineEdited.isEmpty()) {
                removeAlreadyPresentedOnline(groups, offlineEdited);

                if (withPoints(offlineEdited)) {
                    groups.addAll(offlineEdited);
                }
            }

            final List<Integer> removed = result.second;
            if (removed != null && !removed.isEmpty()) {//drop removed ids from online points
                removeNotMatchFromAlreadyPresentedOnline(groups, removed);
            }
        }

        /**
         * True as soon as any layer of any group has at least one point. The break only leaves the
         * inner loop.
         */
        private boolean withPoints(List<CustomObjectMapGroup> groups) {
            boolean result = false;
            for (CustomObjectMapGroup group : groups) {
                if (group.getLayers() != null && !group.getLayers().isEmpty()) {
                    for (CustomObjectMapLayer customObjectMapLayer : group.getLayers()) {
                        if (customObjectMapLayer.getPoints() != null &&
                                !customObjectMapLayer.getPoints().isEmpty()) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Filters each layer's points in place, keeping only those whose ID is not in the removed
         * list.
         */
        private void removeNotMatchFromAlreadyPresentedOnline(List<CustomObjectMapGroup> groups, final List<Integer> removed) {
            for (CustomObjectMapGroup group : groups) {
                if (group.getLayers() != null && !group.getLayers().isEmpty()) {
                    for (CustomObjectMapLayer customObjectMapLayer : group.getLayers()) {
                        if (customObjectMapLayer.getPoints() != null &&
                                !customObjectMapLayer.getPoints().isEmpty()) {
                            CollectionUtils.filter(customObjectMapLayer.getPoints(), new Predicate<CustomObjectMapPoint>() {
                                @Override
                                public boolean evaluate(CustomObjectMapPoint entity) {
                                    return !removed.contains(entity.getID());
                                }
                            });
                        }


                    }
                }
            }
        }

        /**
         * Every offline point that equals an online point passes its offline edit value to the
         * online copy and is then dropped from the offline list. Example: online holds point 5,
         * offline holds 5 and 9, so online 5 takes the flag and offline keeps only 9.
         */
        private void removeAlreadyPresentedOnline(final List<CustomObjectMapGroup> groups, List<CustomObjectMapGroup> offlineEdited) {
            for (CustomObjectMapGroup group : offlineEdited) {
                if (group.getLayers() != null && !group.getLayers().isEmpty()) {
                    for (CustomObjectMapLayer customObjectMapLayer : group.getLayers()) {
                        if (customObjectMapLayer.getPoints() != null &&
                                !customObjectMapLayer.getPoints().isEmpty()) {

                            CollectionUtils.filter(customObjectMapLayer.getPoints(), new Predicate<CustomObjectMapPoint>() {

                                @Override
                                public boolean evaluate(CustomObjectMapPoint entity) {
                                    return !contains(entity, groups);
                                }

                                // Scans all groups without stopping at the first match, so every
                                // equal online point gets the offline edit value.
                                private boolean contains(CustomObjectMapPoint customObjectMapPoint, List<CustomObjectMapGroup> groups) {
                                    boolean result = false;
                                    for (CustomObjectMapGroup group : groups) {
                                        ArrayList<CustomObjectMapLayer> layers = group.getLayers();
                                        if (layers != null && !layers.isEmpty()) {
                                            for (CustomObjectMapLayer layer : layers) {
                                                ArrayList<CustomObjectMapPoint> points = layer.getPoints();
                                                if (points != null && !points.isEmpty()) {
                                                    for (CustomObjectMapPoint point : points) {
                                                        if (point.equals(customObjectMapPoint)) {
                                                            point.setOfflineEdit(customObjectMapPoint.getOfflineEdit());
                                                            result = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return result;
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Filters the list in place. The predicate is built from the groups of the first load and
         * reused afterwards.
         */
        private void enableMapGroups(List<CustomObjectMapGroup> groups) {
            if (enabledMapGroupsPredicate == null) {
                enabledMapGroupsPredicate = COPredicates.enabledMapGroups(groups, appearance);
            }
            CollectionUtils.filter(groups, enabledMapGroupsPredicate);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            String msg = "53010 -> onPostExecute - start";
            log.toDebug(msg);
            super.onPostExecute(aVoid);
            boolean visible = view.isVisible();
            // A cancelled or hidden task draws nothing and leaves the last synced projection
            // unchanged.
            if (isCancelled() || !visible) {
                return;
            }

            // On a stored error the toast and the hidden progress are the whole outcome. No pins
            // or projection are updated, so the next scroll check still needs a sync.
            if (exception != null) {
                toastProvider.showError(exception.getMessage());
                view.hideActionbarProgress();
                return;
            }

            // The callback runs before the pins are shown. On the first load this starts scroll
            // listening.
            if (callback != null) {
                callback.run();
            }

            mapPinsManager.showCurrentData();
            // Stored after drawing, so needSyncOnScroll compares later viewports with the area
            // that was just loaded.
            mapPinsManager.setLastSyncedProjection(view.getCurrentProjection());
            showLastSyncTime();

            view.hideActionbarProgress();
            msg = "53010 -> onPostExecute - end";
            log.toDebug(msg);
        }

        void showLastSyncTime() {
            String msg = "53010 -> showLastSyncTime start";
            log.toDebug(msg);
            String label = l10n.getStringFor(R.string.last_sync);
            // The current device time is used as both arguments of toReadableDate and is shown as
            // "label: date".
            long milliSeconds = deviceManager.getCurrentRealDate().getTime();
            String date = Converter.toReadableDate(l10n, milliSeconds, milliSeconds);
            String value = String.format("%s: %s", label, date);
            view.showLastSyncTime(value);
            msg = "53010 -> showLastSyncTime end";
            log.toDebug(msg);
        }
    }

    /**
     * Turns the slider positions of a range dialog into a zoom range for a cache area. The view
     * builds the cache item in the background, and the downloading dialog opens on completion.
     */
    private final class CreateNewCacheTask extends ProgressTaskDialog {
        MapCacheItem item;
        private int minZoomLevel;
        private int maxZoomLevel;
        private RangeDialogValue rangeDialogValue;

        public CreateNewCacheTask(int minZoomLevel, int maxZoomLevel, RangeDialogValue rangeDialogValue) {
            this.minZoomLevel = minZoomLevel;
            this.maxZoomLevel = maxZoomLevel;
            this.rangeDialogValue = rangeDialogValue;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Example: min 10, max 18, tickCount 9, right 6 and left 1 give zoomMin = 10 + (9 - 6
            // - 1) = 12 and zoomMax = 18 - 1 = 17.
            int zoomMin = minZoomLevel + (rangeDialogValue.tickCount - rangeDialogValue.right - 1);
            int zoomMax = maxZoomLevel - rangeDialogValue.left;
            log.toTrace(String.format(Locale.US, "Create new cache, zoomMin = %d, zoomMax = %d", zoomMin, zoomMax));
            item = view.prepareMapCacheItem(rangeDialogValue.title, zoomMin, zoomMax);
        }

        @Override
        public void onCompleted() {
            view.showMapCacheDownloadingDialog(item);
        }

        @Override
        public void onInterrupted(StatusException ex) {
            // A failure shows the error message as a toast, and no download dialog is opened.
            toastProvider.showError(ex.getMessage());
        }
    }

    /**
     * Loads a small details map for a user or site pin. A StatusException message is kept in error
     * for onPostExecute.
     */
    final class LoadDetailsTask extends AsyncTask<Object, Object, Void> {
        Map<String, String> details;
        MapLayerResource resource;
        int resourceId;
        String error;

        public LoadDetailsTask(MapLayerResource layerResource, int resourceId) {
            resource = layerResource;
            this.resourceId = resourceId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            view.showLoadDetailsProgress();
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                if (resource == MapLayerResource.USER) {
                    details = prepareUserDetails(resourceId);
                } else if (resource == MapLayerResource.SITE) {
                    details = prepareSiteDetails(resourceId);
                }
            } catch (StatusException ex) {
                log.toError(ex);
                error = ex.getMessage();
            }
            return null;
        }

        /**
         * A missing user and any other exception both leave as a StatusException carrying the
         * original message.
         */
        Map<String, String> prepareUserDetails(int id) throws StatusException {
            Map<String, String> result;
            try {
                User user = resourceProvider.getUserBy(view.getServer(), id);

                if (user == null) {
                    throw new StatusException("User not found");
                }

                result = new HashMap<>(1);
                result.put(l10n.getStringFor(R.string.user), user.getFullName());

            } catch (Exception ex) {
                throw new StatusException(ex.getMessage());
            }
            return result;
        }

        /**
         * The single entry has the localized site label as its key and "siteID (name)" as its
         * value.
         */
        Map<String, String> prepareSiteDetails(int id) throws StatusException {
            Site site = resourceProvider.getSiteBy(view.getServer(), id);

            Map<String, String> result = new HashMap<>(1);
            result.put(l10n.getStringFor(R.string.site),
                    String.format("%s (%s)", site.getSiteID(), site.getName()));

            return result;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isCancelled() || !view.isVisible()) {
                return;
            }

            // The details table is shown even on failure. Details take priority, and only when
            // they are null does a non-empty error appear as a toast.
            view.showDetailsTable();

            if (details != null) {
                view.showDetails(details);
            } else if (!TextUtils.isEmpty(error)) {
                toastProvider.showError(error);
            }
        }
    }
}
