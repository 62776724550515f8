/*
 * Turns groups of map layers into map pins, legend entries and extra point markers for a
 * custom-object map view. onDataReceived sorts the groups by order, rebuilds the legend items,
 * then rebuilds the visible pins. Layer points at equal geo points share one pin, whose icon is
 * either one shape or a multi-color donut showing the item count. Update-driven rebuilds run on a
 * three-thread pool, while the synchronized makeVisiblePins runs one rebuild at a time and
 * publishes its result by replacing the volatile visiblePins map. showCurrentData posts the
 * drawing to the UI thread through the view. Search results are merged into the current groups and
 * their points flagged, so that QUICK_SEARCH mode can fade all other points.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.COMapRecordsDownloaderImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapCoordinates;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapData;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapIcon;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapLayer;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapPoint;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;
import com.lanberix.streamline.co.ui.fragments.comap.MapLayerResource;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.json.parameters.custom.SelectedMapLayers;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.fragments.map.Pin;
import com.lanberix.streamline.ui.fragments.map.PinEventsListener;
import com.lanberix.streamline.ui.widget.LegendView;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;

public class MapPinsManagerImpl implements MapPinsManager {

    static final Logger log = LoggerFactory.getLogger(MapPinsManagerImpl.class);

    /**
     * Shared and stateless; it removes points whose geo point is null or outside latitude and
     * longitude range before any pins are built from them.
     */
    private static final ValidCoordinatesPredicate VALID_COORDINATES_PREDICATE = new ValidCoordinatesPredicate();

    /**
     * Layer name under which the view replaces all pins at once in showCurrentData.
     */
    private static final String ALIAS_ALL_PINS_LAYER = "all_pins_layer";

    // Used as Fixed thread pool
    private ExecutorService tasksExecutor;

    /**
     * Current map data, null until the first data arrives. It is sorted in place, and search
     * merges add groups, layers and points to it directly.
     */
    private List<CustomObjectMapGroup> groups;

    /**
     * Per object ID, the first autonumber field, or null when the object has none. A stored null
     * still counts as looked up, because lookups test indexOfKey rather than the value.
     */
    private SparseArray<CField> autonumberFields;
    /**
     * Fallback pin titles, keyed by object ID and then by instance ID.
     */
    private SparseArray<SparseArray<String>> titles;

    /**
     * Group name to legend items; the LinkedHashMap keeps groups in the sorted order in which they
     * were first met.
     */
    private Map<String, List<LegendView.LegendItem>> legendItems;
    /**
     * Replaced as a whole by each rebuild, never changed in place; volatile so that pool threads
     * and the UI thread read the latest map. It is null until the first rebuild.
     */
    volatile Map<IGeoPoint, CustomObjectPin> visiblePins;

    CustomObjectMapView coMapView;

    CustomInstanceProvider instanceProvider;

    private Context context;

    /**
     * Kept for callers only; nothing in this class reads it back apart from the getter.
     */
    private Projection lastSyncedProjection;

    /**
     * Updated only when the view and its map view exist; otherwise the previous zoom level is
     * kept.
     */
    private int lastSyncedZoomLevel;

    /**
     * Read only while pins are being built, so a change takes effect at the next makeVisiblePins.
     */
    private MapLayersMode mode;

    /**
     * Starts in NORMAL mode. The pool has three threads, and makeVisiblePins runs one rebuild at a
     * time.
     */
    public MapPinsManagerImpl() {
        mode = MapLayersMode.NORMAL;
        autonumberFields = new SparseArray<>(3);
        titles = new SparseArray<>(3);
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        this.tasksExecutor = Executors.newFixedThreadPool(3);
    }

    @Override
    public void changeMode(MapLayersMode mode) {
        // Only stores the mode; callers must trigger a rebuild to see pins faded or unfaded.
        this.mode = mode;
    }

    @Override
    public void onDataReceived(List<CustomObjectMapGroup> groups, CustomObjectMapView coMapView) {
        log.toDebug("Task #53010 -> start onDataReceived");
        // This runs makeVisiblePins on the calling thread, not on the pool. The context must be
        // set before any pins or drawables are built.
        this.groups = groups;
        this.coMapView = coMapView;
        this.context = DependencyInjector.getInstance(Context.class);
        // processing legend
        sortGroupsByOrder();
        log.toDebug("Task #53010 -> sortGroupsByOrder complete");
        makeLegendItems();
        log.toDebug("Task #53010 -> makeLegendItems complete");
        makeVisiblePins();
        log.toDebug("Task #53010 -> makeVisiblePins complete");
        // The downloader is told about the same groups only after pins have been rebuilt from
        // them.
        COMapRecordsDownloaderImpl downloader = DependencyInjector.getInstance(COMapRecordsDownloaderImpl.class);
        downloader.onNewDataReceived(coMapView.getServer(), groups, coMapView);
        log.toDebug("Task #53010 -> end onDataReceived");
    }

    @Override
    public void onSearchResultsReceived(List<CustomObjectMapGroup> groups,  CustomObjectMapView coMapView) {
        // With no current data, the search results become the data as they arrive; otherwise they
        // are merged and each matched point is flagged. In both cases the whole receive pipeline
        // then reruns on this.groups.
        if (this.groups == null || this.groups.isEmpty()) {
            this.groups = groups;
        } else {
            mergeDataWithSearchResults(groups);
        }

        onDataReceived(this.groups, coMapView);
    }

    @Override
    public void setView(CustomObjectMapView view) {
        // Swaps the view without rebuilding; pins already built keep listeners bound to the old
        // view.
        this.coMapView = view;
    }

    @Override
    public void showCurrentData() {
        log.toDebug("Show current map data");
        // visiblePins is read when the runnable runs on the UI thread, so it shows whatever map
        // was published last. Pins are replaced first, then complex data is drawn, then the legend
        // is refreshed.
        coMapView.runOnUI(
                new Runnable() {
                    @Override
                    public void run() {
                        log.toDebug("Task #53010 -> Start showCurrentData in UI");
                        coMapView.removeOldAndShowPinsOnMap(
                                ALIAS_ALL_PINS_LAYER,
                                visiblePins.values()
                        );
                        log.toDebug("Task #53010 -> removeOldAndShowPinsOnMap complete");
                        drawLayersComplexData();
                        log.toDebug("Task #53010 -> drawLayersComplexData complete");
                        showOnLegend();
                        log.toDebug("Task #53010 -> showOnLegend complete");
                    }
                }
        );
    }

    @Override
    public void showCurrentData(final int updatedCOId, final int updatedInstanceId) {
        // On a pool thread, refreshes the offline-edit state of the edited point and then
        // rebuilds, so that the pin icon gains or loses its offline badge.
        tasksExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (CustomObjectPin pin : visiblePins.values()) {
                    if (pin.getItems() == null || pin.getItems().isEmpty()) continue;
                    for (CustomObjectPin.Item item : pin.getItems()) {
                        // Items are matched on object ID and instance ID, and only the first
                        // matching item in each pin is updated.
                        if (item.point == null || item.point.getID() != updatedInstanceId
                                || item.layer == null || item.layer.getCoId() != updatedCOId) continue;
                        CustomInstance instance = instanceProvider.getInstance(
                                coMapView.getServer(),
                                updatedCOId,
                                updatedInstanceId
                        );
                        // If the provider returns no instance, the point keeps its old offline
                        // state, but the rebuild and redraw still happen.
                        if (instance != null) item.point.setOfflineEdit(instance.getOfflineEdit());
                        break;
                    }
                }
                makeVisiblePins();
                showCurrentData();
            }
        });
    }

    @Override
    public void rebuildAndShowCurrentData() {
        // Runs the rebuild off the caller's thread; several submissions queue up on the
        // synchronized makeVisiblePins.
        tasksExecutor.submit(new Runnable() {
            @Override
            public void run() {
                makeVisiblePins();
                showCurrentData();
            }
        });
    }

    @Override
    public boolean hasVisiblePins() {
        // False before the first rebuild, and also when no group, layer or point passed the
        // filters.
        return visiblePins != null && !visiblePins.isEmpty();
    }

    @Override
    public List<Pin> getAllVisiblePins() {
        // Returns a new list of the current pins, so callers can change it without touching
        // visiblePins.
        List<Pin> result = new ArrayList<>(visiblePins.size());
        List<CustomObjectPin> pins = new ArrayList<>(visiblePins.values());
        for (CustomObjectPin customObjectPin : pins) {
            result.add(customObjectPin);
        }
        return result;
    }

    @Override
    public List<Pin> getSearchResultPins() {
        // Search-result flags are set on items only while the mode is QUICK_SEARCH, so in NORMAL
        // mode this keeps only pins whose items were flagged during an earlier quick-search
        // rebuild.
        if (!hasVisiblePins()) {
            return Collections.emptyList();
        }
        Predicate<Pin> predicate = new PinPredicate();
        List<Pin> result = new ArrayList<>(getAllVisiblePins());
        CollectionUtils.filter(result, predicate);
        return result;
    }

    @Override
    public void setLastSyncedProjection(Projection projection) {
        // The zoom level is captured together with the projection, so both describe the same map
        // state.
        this.lastSyncedProjection = projection;
        if (coMapView != null && coMapView.getMapView() != null) {
            this.lastSyncedZoomLevel = coMapView.getMapView().getZoomLevel();
        }
    }

    @Override
    public Projection getLastSyncedProjection() {
        return lastSyncedProjection;
    }

    @Override
    public int getLastSyncedZoomLevel() {
        return lastSyncedZoomLevel;
    }

    @Override
    public List<SelectedMapLayers> getSelectedLayers() {
        // For each legend group, lists the aliases of layers that are both enabled and in a
        // checked group. Groups with none are left out. Example: group "A" with layer x enabled
        // and layer y disabled gives group "A" with layers [x].
        if (legendItems == null || legendItems.isEmpty()) return new ArrayList<>(0);

        List<SelectedMapLayers> result = new ArrayList<>(legendItems.size());
        for (String group : legendItems.keySet()) {
            List<LegendView.LegendItem> layers = legendItems.get(group);
            SelectedMapLayers selectedMapLayers = new SelectedMapLayers();
            selectedMapLayers.layers = new ArrayList<>(layers.size());
            selectedMapLayers.group = group;
            for (LegendView.LegendItem layer : layers) {
                if (!layer.enabled || !layer.groupChecked) continue;
                selectedMapLayers.layers.add(layer.alias);
            }
            if (selectedMapLayers.layers.isEmpty()) continue;
            result.add(selectedMapLayers);
        }
        return result;
    }

    private void makeLegendItems() {
        // A fresh map on every call, so layers that were removed drop out of the legend. Null
        // groups give an empty legend.
        legendItems = new LinkedHashMap<>(5);
        if (groups == null) return;

        for (CustomObjectMapGroup group : groups) {
            // Groups without a name are left out of the legend, although makeVisiblePins still
            // draws their pins.
            if (group == null || group.getLayers() == null || group.getName() == null) continue;
            ArrayList<CustomObjectMapLayer> layers = group.getLayers();
            for (CustomObjectMapLayer layer : layers) {
                LegendView.LegendItem legendItem = new LegendView.LegendItem();
                String groupName = group.getName();

                legendItem.alias = layer.getAlias();
                legendItem.title = layer.getName();

                // The layer color must be a string that Color.parseColor accepts, such as
                // "#RRGGBB".
                int color = Color.parseColor(layer.getColor());

                legendItem.icon = makeDrawable(layer, color);
                // The group counts as checked unless the user manually changed it and left it
                // unchecked. Example: untouched gives true; changed and then unchecked gives
                // false.
                legendItem.groupChecked = !coMapView.isGroupManuallyCheckChanged(groupName) ||
                        coMapView.getGroupManuallyCheck(groupName);
                // A manual check on the layer alias overrides the layer's own default check state.
                legendItem.enabled =
                        coMapView.isManuallyCheckChanged(layer.getAlias()) ?
                                coMapView.getManuallyCheck(layer.getAlias()) : layer.isChecked();
                // Groups that share a name append to one list, so they appear in the legend as a
                // single group.
                if (legendItems.get(groupName) == null) {
                    legendItems.put(groupName, new ArrayList<LegendView.LegendItem>(layers.size()));
                }
                legendItems.get(groupName).add(legendItem);
            }
        }
    }

    void drawLayersComplexData() {
        // Requires groups to be non-null, which holds once onDataReceived has run.
        for (CustomObjectMapGroup group : groups) {
            if (group == null || group.getLayers() == null) continue;

            for (CustomObjectMapLayer layer : group.getLayers()) {
                drawLayerComplexData(context, layer);
            }
        }
    }

    void showOnLegend() {
        // Nothing is sent to the legend while the view is hidden. The group's enabled flag follows
        // the same rule as groupChecked in makeLegendItems.
        if (!coMapView.isVisible()) return;
        List<LegendView.LegendGroup> legendGroups = new ArrayList<>(legendItems.size());
        for (String groupName : legendItems.keySet()) {
            boolean groupChecked;
            if (coMapView.isGroupManuallyCheckChanged(groupName) && !coMapView.getGroupManuallyCheck(groupName)) {
                groupChecked = false;
            } else {
                groupChecked = true;
            }
            LegendView.LegendGroup group = new LegendView.LegendGroup(groupName, new ArrayList<LegendView.LegendItem>());
            group.enabled = groupChecked;
            for (LegendView.LegendItem item : legendItems.get(groupName)) {
                group.getItems().add(item);
            }
            legendGroups.add(group);
        }
        coMapView.refreshLegend(legendGroups);
    }

    synchronized void makeVisiblePins() {
        log.toDebug("Task #53010 -> start makeVisiblePins");
        // A new map is built and assigned when complete, not cleared, so a caller still holding
        // the previous values collection keeps the old pins. When groups is null the map stays
        // empty and hasVisiblePins reports false.
        Map<IGeoPoint, CustomObjectPin> pins = new HashMap<>(30);

        // 255 * 0.7 = 178.5, which rounds to 179; 255 * 0.3 = 76.5, which rounds to 77. These
        // alpha values are used for normal points and for faded non-matching points.
        final int normalAlpha = (int) Math.round(255 * 0.7);
        final int quickSearchAlpha = (int) Math.round(255 * 0.3);

        // Publishing an empty map keeps readers from seeing stale pins when there is no data.
        if (groups == null) {
            visiblePins = pins;
            return;
        }

        for (CustomObjectMapGroup group : groups) {
            if (group == null || group.getLayers() == null) continue;

            // Group visibility comes from the view's legend state rather than from legendItems.
            boolean groupEnabled = coMapView.isLegendGroupEnabled(group.getName());
            if (!groupEnabled) continue;

            ArrayList<CustomObjectMapLayer> layers = group.getLayers();
            for (CustomObjectMapLayer layer : layers) {
                boolean layerEnabled = coMapView.isManuallyCheckChanged(layer.getAlias()) ?
                        coMapView.getManuallyCheck(layer.getAlias()) : layer.isChecked();
                if (layer.getPoints() == null || layer.getPoints().isEmpty() || !layerEnabled) continue;
                // Removes invalid points from the layer's own list, so they are gone from the data
                // and not just from this pass.
                CollectionUtils.filter(layer.getPoints(), VALID_COORDINATES_PREDICATE);
                for (CustomObjectMapPoint layerPoint : layer.getPoints()) {
                    IGeoPoint geoPoint = layerPoint.getGeoPoint();
                    CustomObjectPin pin;
                    // Points whose geo points are equal as map keys share one pin, and each point
                    // becomes one item in that pin.
                    if (pins.get(geoPoint) == null) {
                        pin = new CustomObjectPin(context, coMapView.getMapView(), geoPoint);
                        pin.setPinEventsListener(new MapPinEventsListener(coMapView, pin));
                        pins.put(geoPoint, pin);
                    } else {
                        pin = pins.get(geoPoint);
                    }
                    CustomObjectPin.Item item = new CustomObjectPin.Item(layer, layerPoint);
                    item.setAlpha(normalAlpha);
                    // In QUICK_SEARCH mode, points not found by the search drop from alpha 179 to
                    // 77, so the matching points stand out.
                    boolean quickSearchMode = mode == MapLayersMode.QUICK_SEARCH;
                    if (quickSearchMode) {
                        item.setSearchResult(layerPoint.isFromQuickSearch());
                        if (!layerPoint.isFromQuickSearch()) {
                            item.setAlpha(quickSearchAlpha);
                        }
                    }

                    pin.add(item);
                }
            }
        }

        log.toDebug(String.format("Task #53010 -> start makeIcons for %s", pins.values().size()));

        // Icons and titles are made only after every item has been added, because a pin's icon
        // depends on how many items it holds.
        for (CustomObjectPin pin : pins.values()) {
            pin.setIcon(makeIcon(pin));
            makePinTitle(pin);
        }
        // Assigned last, so readers see either the old map or the finished new one, never a
        // partial one.
        visiblePins = pins;

        log.toDebug("Task #53010 -> end makeVisiblePins");
    }

    /**
     * Gives every item its own drawable, tinted with its alpha (always 179 or 77 after a rebuild)
     * and badged when edited offline. One item uses its own drawable as the pin icon; several
     * items get a donut instead.
     */
    private Drawable makeIcon(CustomObjectPin pin) {
        // set icon for point
        List<CustomObjectPin.Item> pinItems = pin.getItems();
        for (CustomObjectPin.Item pinItem : pinItems) {
            int color = pinItem.layer.getParsedColor();

            if (pinItem.getAlpha() > 0) {
                color = ColorUtils.setAlphaComponent(color, pinItem.getAlpha());
            }

            pinItem.drawable = makeDrawable(pinItem.layer, color);
            if (pinItem.point.isEditedOffline()) {
                pinItem.drawable = makeOfflineDrawable(pinItem.drawable, pinItem.point.getOfflineEdit());
            }
        }

        Drawable pinIcon;
        // Example: a pin holding three items from two layers gets a donut labelled "3".
        if (pinItems.size() == 1) pinIcon = pinItems.get(0).drawable;
        else {
            pinIcon = makeDrawable(pinItems);
        }
        return pinIcon;
    }

    private Drawable makeOfflineDrawable(Drawable drawable, OfflineEdit offlineEdit) {
        // A red exclamation badge when the offline edit has an exception, a grey needs-sync badge
        // otherwise; both are offset by the dp10 and dp4 dimensions.
        int id = offlineEdit.getException() != null ? R.drawable.ic_exclamation_red_8dp : R.drawable.ic_need_sync_grey_8dp;
        Drawable badge = ResourcesCompat.getDrawable(context.getResources(), id, null);
        int horizontalOffset = context.getResources().getDimensionPixelSize(R.dimen.dp10);
        int verticalOffset = context.getResources().getDimensionPixelSize(R.dimen.dp4);
        return new ViewUtils.BadgeDrawableBuilder(context, drawable, badge)
                .setOffsetHorizontal(horizontalOffset)
                .setOffsetVertical(verticalOffset)
                .build();
    }

    private void drawLayerComplexData(Context context, CustomObjectMapLayer layer) {
        // Each data object turns its coordinates into plain Pins colored by the object, falling
        // back to the blue resource when no color is set. Only the POINT type is drawn; other
        // types build pins that go nowhere.
        if (layer.getData() == null || layer.getData().size() <= 0) return;

        for (CustomObjectMapData complexObject : layer.getData()) {
            List<Pin> complexPins = new ArrayList<>(complexObject.getCoordinates().size());
            for (CustomObjectMapCoordinates coordinates : complexObject.getCoordinates()) {

                int color;
                if (TextUtils.isEmpty(complexObject.getColor())) {
                    color = ResourcesCompat.getColor(getResources(), R.color.blue, null);
                } else {
                    color = Color.parseColor(complexObject.getColor());
                }

                Drawable drawable = makeDrawable(layer, color);

                Pin pin = new Pin(context, coMapView.getMapView(), drawable, coordinates.getGeoPoint());

                complexPins.add(pin);
            }
            switch (complexObject.getType()) {
                case POINT:
                    drawPointOnMap(complexPins, complexObject.getColor());
                    break;
            }
        }
        // One invalidate after all data objects, instead of one per marker.
        coMapView.getMapView().invalidate();

    }

    private void sortGroupsByOrder() {
        // Sorts the list in place, ascending by order; Collections.sort is stable, so groups with
        // equal order keep their received order.
        Collections.sort(groups, new CustomObjectMapGroupComparator());
    }

    private void drawPointOnMap(List<Pin> list, String colorString) {
        if (list != null && list.size() > 0) {
            // Only the first coordinate becomes a marker, always drawn as a circle in the data
            // color whatever the layer icon is. An empty or null list draws nothing.
            Marker marker = list.get(0).makeMarker();

            int color;
            if (TextUtils.isEmpty(colorString)) {
                color = ResourcesCompat.getColor(getResources(), R.color.blue, null);
            } else {
                color = Color.parseColor(colorString);
            }

            marker.setIcon(makeShapeDrawable(CustomObjectMapIcon.CIRCLE, color));
            coMapView.getMapView().getOverlayManager().add(marker);
            return;
        }
    }

    /**
     * Title priority for each item is the point name, then a cached fallback, then the autonumber
     * value of a saved instance, then the fallback "layerName_ID". Example: layer "Sites" with
     * point 42 gets "Sites_42".
     */
    private void makePinTitle(CustomObjectPin pin) {
        for (CustomObjectPin.Item item : pin.getItems()) {
            if (!TextUtils.isEmpty(item.point.getName())) {
                item.title = item.point.getName();
                continue;
            }
            int ciID = item.point.getID(); // instance ID
            int coID = item.layer.getCoId(); // object ID

            // Only fallback titles are cached. Point names and autonumber values are looked up
            // again on every rebuild, so edits to them show up. A cached fallback is skipped once
            // the instance is saved and its object has an autonumber field.
            if (titles.indexOfKey(coID) >= 0 && titles.get(coID).indexOfKey(ciID) >= 0
                    && (autonumberFields.get(coID) == null
                            || !instanceProvider.isSavedToDB(coMapView.getServer(), coID, ciID))) {
                item.title = titles.get(coID).get(ciID);
                continue;
            }

            CField autonumberField;
            // indexOfKey separates "looked up, no autonumber field" (a stored null) from "never
            // looked up", so the object lookup runs at most once per object ID.
            if (autonumberFields.indexOfKey(coID) >= 0) {
                autonumberField = autonumberFields.get(coID);
            } else {
                autonumberField = getFirstAutonumberField(coID);
                autonumberFields.put(coID, autonumberField);
            }

            String server = coMapView.getServer();

            // Autonumber values are used only for instances saved to the database. The same cached
            // field object serves every instance of an object, so its value is read right after
            // being applied for this instance.
            if (autonumberField != null && instanceProvider.isSavedToDB(server, coID, ciID)) {
                CustomInstance instance = getCustomInstance(server, ciID, coID);
                if (instance != null) {
                    COFieldHelper.findAndApplyDynamic(autonumberField, instance);

                    if (!TextUtils.isEmpty(autonumberField.getValue())) {
                        item.title = autonumberField.getValue();
                        continue;
                    }
                }

            }

            // The fallback title is the only kind cached in titles.
            item.title = item.layer.getName() + "_" + item.point.getID();

            // Creates the inner array the first time an object gets a fallback title.
            SparseArray<String> coTitles = titles.get(coID, new SparseArray<String>());
            coTitles.put(ciID, item.title);
            titles.put(coID, coTitles);
        }
    }

    /**
     * Takes the instance ID first but passes the object ID first to the provider.
     */
    private CustomInstance getCustomInstance(String server, int ciID, int coID) {
        return instanceProvider.getInstance(server, coID, ciID);
    }
    /**
     * Null when the object is unknown or has no autonumber field; makePinTitle caches that null as
     * well.
     */
    private CField getFirstAutonumberField(int coID) {
        COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        CustomObject object = coProvider.getCustomBy(coID, coMapView.getServer());
        if (object == null) return null;
        List<CFType> types = new ArrayList<>(1);
        types.add(CFType.AUTONUMBER);
        List<CField> fields = object.makeFieldsListByTypes(types);
        if (fields == null || fields.isEmpty()) {
            return null;
        }
        return fields.get(0);
    }

    /**
     * With no icon, the image comes from the layer's alias or resource and the color is ignored.
     * CIRCLE, RING, SQUARE and RECTANGLE become shapes in the given color, TRIANGLE, HEXAGON and
     * OCTAGON become tinted images, and any other value gets the default circle marker.
     */
    private Drawable makeDrawable(CustomObjectMapLayer layer, int color) {
        CustomObjectMapIcon coFigure = layer.getIcon();

        if (coFigure == null) {
            return makeLayerDrawable(layer);
        }
        switch (coFigure) {
            case CIRCLE:
            case RING:
            case SQUARE:
            case RECTANGLE:
                return makeShapeDrawable(coFigure, color);
            case TRIANGLE:
            case HEXAGON:
            case OCTAGON:
                return makeImageDrawable(coFigure, color);
            default:
                return ResourcesCompat.getDrawable(getResources(), R.drawable.map_marker_circle, null);
        }
    }

    private Drawable makeDrawable(List<CustomObjectPin.Item> pinItems) {
        // Items whose layer has no color give no slice, yet the label still counts every item.
        // Each kept item gets 360/n degrees, and equal colors, alpha included, add up. Example:
        // red, red, blue and green give red 180, blue 90 and green 90.
        List<CustomObjectPin.Item> items = new ArrayList<>(pinItems);
        CollectionUtils.filter(items, new ItemPredicate());
        float weight = 360f/items.size();
        SparseArrayCompat<Float> colors = new SparseArrayCompat<>();
        int centerColor = Color.WHITE;
        int centerAlpha = 127;
        for (CustomObjectPin.Item pinItem : items) {
            int color = Color.parseColor(pinItem.layer.getColor());
            if (pinItem.getAlpha() > 0) {
                color = ColorUtils.setAlphaComponent(color, pinItem.getAlpha());
            }
            // The white center takes the highest item alpha but never less than 127; in normal
            // mode that makes it 179.
            if  (pinItem.getAlpha() > centerAlpha) centerAlpha = pinItem.getAlpha();

            Float weightSum = colors.get(color);
            if (weightSum == null) {
                weightSum = weight;
            } else {
                weightSum += weight;
            }
            colors.put(color, weightSum);
        }

        centerColor = ColorUtils.setAlphaComponent(centerColor, centerAlpha);
        return new ViewUtils.MultiColorDonutDrawableBuilder(context)
                .setText(pinItems.size() + "")
                .withColors(colors)
                .withCenterColor(centerColor)
                .build();
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Fixed aliases map to user-status images, layers with the USER resource get the generic user
     * image, and everything else gets the circle marker; the color is not used.
     */
    private Drawable makeLayerDrawable(CustomObjectMapLayer layer) {
        final String alias = layer.getAlias();
        final boolean withAlias = alias != null;
        if (withAlias && alias.equals("off_shift")) {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.map_user_off_shift, null);
        } else if (withAlias && alias.equals("available")) {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.map_user_on_shift, null);
        } else if (withAlias && alias.equals("on_site")) {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.map_user_on_site, null);
        } else if (withAlias && alias.equals("busy")) {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.map_user_busy, null);
        } else if (layer.getResource() != null && layer.getResource() == MapLayerResource.USER) {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.map_user, null);
        } else {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.map_marker_circle, null);
        }
    }

    /**
     * Every shape is 18dp by 18dp, so RECTANGLE looks like SQUARE. CIRCLE and any unmatched icon
     * keep the oval default.
     */
    private Drawable makeShapeDrawable(CustomObjectMapIcon icon, int color) {
        int shape;
        int h;
        int w;

        shape = GradientDrawable.OVAL;
        w = getResources().getDimensionPixelSize(R.dimen.dp18);
        h = getResources().getDimensionPixelSize(R.dimen.dp18);

        switch (icon) {

            case RING:

                shape = GradientDrawable.OVAL;
                w = getResources().getDimensionPixelSize(R.dimen.dp18);
                h = getResources().getDimensionPixelSize(R.dimen.dp18);

                break;

            case SQUARE:

                shape = GradientDrawable.RECTANGLE;
                w = getResources().getDimensionPixelSize(R.dimen.dp18);
                h = getResources().getDimensionPixelSize(R.dimen.dp18);

                break;

            case RECTANGLE:

                shape = GradientDrawable.RECTANGLE;
                w = getResources().getDimensionPixelSize(R.dimen.dp18);
                h = getResources().getDimensionPixelSize(R.dimen.dp18);

                break;

        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(shape);
        // A ring is only a 2dp outline in the color, with no fill; every other shape is filled.
        if (icon == CustomObjectMapIcon.RING) {
            gradientDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.dp2), color);
        }
        else {
            gradientDrawable.setColor(color);
        }
        gradientDrawable.setSize(w, h);

        return gradientDrawable;
    }

    Drawable makeImageDrawable(CustomObjectMapIcon icon, int color) {
        Drawable drawable;

        switch (icon) {

            case TRIANGLE:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_triangle_white_18dp, null);
                break;
            case HEXAGON:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_hexagon_white_18dp, null);
                break;
            case OCTAGON:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_octagon_white_18dp, null);
                break;
            default:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_triangle_white_18dp, null);
                break;
        }

        // mutate keeps the tint off other users of the same resource drawable; SRC_ATOP recolors
        // only the opaque parts of the white image.
        drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        return drawable;
    }

    /**
     * Returns the live map, not a copy; it is null until the first data arrives.
     */
    public Map<String, List<LegendView.LegendItem>> getLegendItems() {
        return legendItems;
    }



    /**
     * Groups are matched by name, layers by alias and points by ID; whatever is missing is added
     * as the search's own object. Every point in the search results, whether new or already there,
     * is then flagged as from quick search.
     */
    private void mergeDataWithSearchResults(List<CustomObjectMapGroup> searchResult) {
        for (CustomObjectMapGroup group : searchResult) {
            if (!containsGroup(group.getName())) {
                groups.add(group);
            }
            CustomObjectMapGroup currentGroup = findGroup(group.getName());

            ArrayList<CustomObjectMapLayer> layers = group.getLayers();
            for (CustomObjectMapLayer layer : layers) {
                if (!containsLayer(currentGroup, layer.getAlias())) {
                    addLayer(currentGroup, layer);
                }
                CustomObjectMapLayer currentLayer = findLayer(currentGroup, layer.getAlias());

                ArrayList<CustomObjectMapPoint> points = layer.getPoints();

                for (CustomObjectMapPoint point : points) {
                    if (!containsPoint(currentLayer, point.getID())) {
                        addPoint(currentLayer, point);
                    }
                    CustomObjectMapPoint currentPoint = findPoint(currentLayer, point.getID());
                    if (currentPoint != null) {
                        currentPoint.setIsFromQuickSearch(true);
                    }
                }
            }
        }
    }

    private void addPoint(CustomObjectMapLayer layer, CustomObjectMapPoint point) {
        if (layer.getPoints() == null) {
            layer.setPoints(new ArrayList<CustomObjectMapPoint>());
        }
        layer.getPoints().add(point);
    }

    private boolean containsPoint(CustomObjectMapLayer layer, int id) {
        return findPoint(layer, id) != null;
    }

    /**
     * @return point or null, if not found
     */
    private CustomObjectMapPoint findPoint(CustomObjectMapLayer layer, int id) {
        // Linear scan; returns the first point with the ID, or null for an empty or null list.
        if (layer.getPoints() == null || layer.getPoints().isEmpty()) return null;

        for (CustomObjectMapPoint point : layer.getPoints()) {
            if (point.getID() == id) return point;
        }

        return null;
    }

    private CustomObjectMapLayer findLayer(CustomObjectMapGroup group, String alias) {
        if (group.getLayers() == null || group.getLayers().isEmpty()) return null;

        for (CustomObjectMapLayer layer : group.getLayers()) {
            // Each layer in the group must have a non-null alias, since equals is called on it.
            if (layer.getAlias().equals(alias)) return layer;
        }

        return null;
    }

    private void addLayer(CustomObjectMapGroup group, CustomObjectMapLayer layer) {
        group.addLayer(layer);
    }

    private boolean containsLayer(CustomObjectMapGroup group, String layerAlias) {
        return findLayer(group, layerAlias) != null;
    }

    /**
     * @return group or null, if not found
     */
    private CustomObjectMapGroup findGroup(String name) {
        // Linear scan that skips unnamed groups; the first group with the name wins.
        for (CustomObjectMapGroup group : groups) {
            if (group.getName() != null && group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    private boolean containsGroup(String name) {
        return findGroup(name) != null;
    }

    private static final class ValidCoordinatesPredicate implements Predicate<CustomObjectMapPoint> {

        @Override
        public boolean evaluate(CustomObjectMapPoint point) {
            return point != null &&  point.getGeoPoint() != null &&  isCoordinatesValid(point);
        }

        private boolean isCoordinatesValid(CustomObjectMapPoint point) {
            IGeoPoint geoPoint = point.getGeoPoint();
            double latitude = geoPoint.getLatitude();
            double longitude = geoPoint.getLongitude();
            // Both bounds are inclusive: latitude 90 and longitude -180 pass, latitude 91 fails.
            boolean valid = latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
            return valid;
        }
    }

    /**
     * Forwards each touch or click to the view, together with the pin it was created for, so the
     * view knows which pin fired.
     */
    static final class MapPinEventsListener implements PinEventsListener {
        CustomObjectMapView coMapView;
        CustomObjectPin pin;

        public MapPinEventsListener(CustomObjectMapView coMapView, CustomObjectPin pin) {
            this.coMapView = coMapView;
            this.pin = pin;
        }

        @Override
        public void onPinClick() {
            coMapView.onPinClick(pin);
        }

        @Override
        public void onPinStartTouch() {
            coMapView.onPinStartTouch(pin);
        }

        @Override
        public void onPinEndTouch() {
            coMapView.onPinEndTouch(pin);
        }
    }

    private static class CustomObjectMapGroupComparator implements Comparator<CustomObjectMapGroup> {

        @Override
        public int compare(CustomObjectMapGroup o1, CustomObjectMapGroup o2) {
            // Ascending by order value; Integer.compare gives the correct sign even for values far
            // apart.
            return Integer.compare(o1.getOrder(), o2.getOrder());
        }
    }

    private static class PinPredicate implements Predicate<Pin> {
        @Override
        public boolean evaluate(Pin pin) {
            // Assumes each pin is a CustomObjectPin, which holds for pins taken from visiblePins;
            // a pin counts as a result if any of its items is flagged.
            for (CustomObjectPin.Item item : ((CustomObjectPin) pin).getItems()) {
                if (item.isSearchResult()) return true;
            }
            return false;
        }
    }

    private static class ItemPredicate implements Predicate<CustomObjectPin.Item> {
        @Override
        public boolean evaluate(CustomObjectPin.Item obj) {
            // Leaves out items whose layer is null or has an empty color, so they add no donut
            // slice.
            return obj.layer != null && !TextUtils.isEmpty(obj.layer.getColor());
        }
    }
}
