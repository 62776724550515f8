/*
 * Shows the records of one custom object as clustered pins on an osmdroid map, together with a
 * full legend, a short quick legend list, a quick-search box with its result list, a details
 * panel, a sliding map form and a mode for choosing an area whose tiles are cached for offline
 * use. The fragment is the view for CustomObjectMapPresenter, which drives loading, syncing and
 * pin updates. It is also the view for the quick-search and custom-action presenters: UI events
 * are forwarded to them, and they call back through the view methods below. Setup runs in steps:
 * onCreateView finds and wires the widgets, and onViewCreated creates the presenter and the
 * synced-area overlay. Only after the map has been drawn does the fragment subscribe to bus
 * events, build the action bar, start the presenter and create the map form wrapper. The arguments
 * carry server, object and view ids, and saveState copies them into the out bundle and adds map
 * mode, form mode, picked center and zoom.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonParseException;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.presenters.CustomActionsOnMapViewPresenter;
import com.lanberix.streamline.co.presenters.CustomActionsOnMapViewPresenterImpl;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchEditTextChangedListener;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenterImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MapCacheProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectMapPresenter;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectMapPresenterImpl;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectPin;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.presenter.comap.MapMode;
import com.lanberix.streamline.core.controller.provider.MapCacheProviderImpl;
import com.lanberix.streamline.core.entity.MapCacheItem;
import com.lanberix.streamline.core.entity.RangeDialogValue;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.data.utils.OrientationUtils;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.events.COMapSavedEvent;
import com.lanberix.streamline.events.CustomInstanceOfflineEditSyncEvent;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.events.DeviceLocationChangedEvent;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.ui.dialog.MapCacheDownloadingDialog;
import com.lanberix.streamline.ui.dialog.RangeDialogFragment;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.fragments.map.MapFragment;
import com.lanberix.streamline.ui.fragments.map.Pin;
import com.lanberix.streamline.ui.fragments.map.PinMarker;
import com.lanberix.streamline.ui.listener.KeyboardListener;
import com.lanberix.streamline.ui.listener.KeyboardVisibilityListener;
import com.lanberix.streamline.ui.widget.LegendView;
import com.lanberix.streamline.ui.widget.LimitHeightListView;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;

public class CustomObjectMapFragment
        extends MapFragment
        implements LanberixEventSubscriber,
        CustomObjectMapView,
        ExpandableListView.OnGroupClickListener,
        LegendView.LegendItemCheckChangedListener,
        QuickSearchView,
        View.OnClickListener,
        View.OnTouchListener,
        QuickSearchListScrollListener.SyncByOffsetProvider,
        QuickSearchPresenter.SearchProvider,
        AdapterView.OnItemClickListener {

    /**
     * Cap used by refreshLegend: the quick legend's height is recalculated only while it holds
     * this many items or fewer, so items past the sixth are still listed but no longer make the
     * list taller.
     */
    private static final int MAX_SHOWING_QUICK_LEGEND_ITEMS = 6;
    /**
     * Milliseconds between ACTION_DOWN and ACTION_UP on the quick legend under which onTouch
     * treats the gesture as a tap and hides the list; a longer press, such as a scroll, leaves it
     * open.
     */
    private static int CLICK_ACTION_THRESHHOLD = 200;
    /**
     * Keys used both for fragment arguments and for saved state. Server, object id and view id are
     * read on every lookup of those values; last seen center, zoom level and the two modes are
     * added by saveState, and the presence of the center key marks a reopened view.
     */
    public static final String KEY_SERVER = "co_map_server";
    public static final String KEY_CO_ID = "co_map_co_id";
    public static final String KEY_VIEW_ID = "co_map_view_id";
    public static final String KEY_MAP_LAYERS = "co_map_map_layers";
    public static final String KEY_GEO_DATA = "co_map_geo_data";
    public static final String KEY_CONDITIONS = "co_map_conditions";
    public static final String KEY_MAP_MODE = "co_map_map_mode";
    public static final String KEY_FORM_MODE = "co_map_form_mode";
    public static final String KEY_MAP_RECORD = "co_map_map_record";
    public static final String KEY_LAST_SEEN_MAP_CENTER = "co_map_last_seen_map_center";
    public static final String KEY_ZOOM_LEVEL = "co_map_zoom_level";
    /**
     * Map zoom limits stored by showSaveAreaView before it narrows them to the cacheable range,
     * and put back on the map by hideSaveAreaView.
     */
    private double minZoomLevel;
    private double maxZoomLevel;
    /**
     * Zoom level below which checkZoomLevelAndSaveArea refuses to open the save-area view, and the
     * lowest minimum zoom showSaveAreaView allows. onItemClick also subtracts it from the map's
     * maximum zoom to pick a target level.
     */
    private final int ZOOM_LEVEL__TOWN_OR_CITY_DISTRICT = 12;
    private LegendView legend;

    /**
     * Current map mode, changed through setMode, written by saveState and reported to the script
     * context through the listener from getMapModeListener.
     */
    MapMode mapMode = MapMode.NORMAL;
    private FormMode formMode = FormMode.NORMAL;
    private DetailsViewHolder detailsViewHolder;
    private MapFormWrapper mapFormWrapper;
    /**
     * Most recent tile-count task; loadAndShowTilesCount cancels it before starting a new one, so
     * only the count for the latest area reaches the info text.
     */
    private LoadTilesCountTask lastLoadTilesCountTask;
    TextView selectedForCacheInfo;
    ViewGroup saveAreaView;

    /**
     * Overlay added to the map in onViewCreated; pin touch callbacks and showCustomInstance switch
     * its touch listening off and on.
     */
    private SyncedAreaOverlay syncedAreaOverlay;
    CustomObjectMapPresenter presenter;
    protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    protected CustomObjectPrivilegeProvider privilegeProvider =
            DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
    private ImageButton quickLegendBtn;

    private View cacheTip;
    /**
     * Marker view whose top margin defines the picked map location; getPickedLocation and
     * invalidatePickPointPosition both read its RelativeLayout params.
     */
    View pickPoint;
    /**
     * Pixel sizes of 48dp and 4dp resolved in onAttach. The picked location is the pixel row
     * topMargin + pointHeight - pointPadding, which is 44dp below the marker's top edge.
     */
    private int pointHeight;
    private int pointPadding;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private View quickSearchContainer;
    private LimitHeightListView quickSearchList;
    QuickSearchMapAdapter quickSearchAdapter;
    private FloatingActionButton buttonMyLocation;
    /**
     * Content height read once the map is drawn; animateToPointOverMapForm shifts its target by a
     * quarter of it.
     */
    private int contentMaxHeight;
    protected MapCacheProvider mapCacheProvider = DependencyInjector.getInstance(MapCacheProviderImpl.class);
    protected LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
    protected CustomActionsOnMapViewPresenter customActionsPresenter
            = DependencyInjector.getInstance(CustomActionsOnMapViewPresenterImpl.class);
    private QuickLegendAdapter quickLegendAdapter;
    private ListView quickLegend;
    private CustomObject customObject;
    private QuickSearchPresenter quickSearchPresenter;
    private JSCustomContext.OnCreateOnViewListener onCreateOnViewListener;
    private CustomView customView;
    private KeyboardVisibilityListener keyboardVisibilityListener;
    View searchProgress;
    private EditText searchEdit;
    private View searchStop;
    private TextView searchResultsHandle;
    private View noSearchResults;
    /**
     * Scroll listener created for each query by enableSearchScrollListener and kept so
     * forbidSearchScrollListener can switch it off.
     */
    private QuickSearchListScrollListener quickSearchListScrollListener;

    @Override
    public String getTitle() {
        // The view's name becomes the title once getCustomView has loaded it; until then the
        // superclass title is used.
        return customView == null ? super.getTitle() : customView.name;
    }

    @Override
    public int getActionBarMenuID() {
        //we'll invalidate it in onViewCreated()
        return R.menu.empty;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved once when attached; getPickedLocation and invalidatePickPointPosition use both
        // sizes in their pixel math.
        pointHeight = context.getResources().getDimensionPixelSize(R.dimen.dp48);
        pointPadding = context.getResources().getDimensionPixelSize(R.dimen.dp4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached to the container by the
        // fragment framework.
        View view = inflater.inflate(R.layout.custom_object_map_fragment, null);
        mapView = view.findViewById(R.id.map);
        // Zoom buttons follow the configuration flag, while pinch zoom is always enabled.
        mapView.setBuiltInZoomControls(configProvider.getBoolBy("settingZoomButtonsOnMap"));
        mapView.setMultiTouchControls(true);
        mapView.setMinZoomLevel(mapView.getMinZoomLevel());

        quickSearchContainer = view.findViewById(R.id.quickSearchContainer);

        legend = view.findViewById(R.id.legend);
        legend.setOnGroupClickListener(this);
        legend.setLegendItemCheckChangedListener(this);

        // The details panel holder gets this fragment as its callback; back presses and pin item
        // lists are routed through it.
        detailsViewHolder = new DetailsViewHolder(getActivity(), view, this);

        saveAreaView = view.findViewById(R.id.saveAreaView);
        cacheTip = view.findViewById(R.id.cacheTip);
        pickPoint = view.findViewById(R.id.pickPoint);
        quickLegendBtn = view.findViewById(R.id.quickLegendBtn);
        quickLegendBtn.setOnClickListener(this);
        quickLegend = view.findViewById(R.id.quickLegendList);
        // The quick legend closes on a short tap via onTouch rather than through an item click
        // listener.
        quickLegend.setOnTouchListener(this);
        quickLegendAdapter = new QuickLegendAdapter(getActivity());
        quickLegend.setAdapter(quickLegendAdapter);

        slidingUpPanelLayout = view.findViewById(R.id.slidingUpPanelLayout);
        selectedForCacheInfo = view.findViewById(R.id.selectedForCacheInfo);
        view.findViewById(R.id.buttonCacheTipClose).setOnClickListener(this);

        buttonMyLocation = view.findViewById(R.id.myLocation);
        buttonMyLocation.setOnClickListener(this);

        quickSearchList = view.findViewById(R.id.quickSearchList);
        quickSearchAdapter = new QuickSearchMapAdapter(getActivity());
        quickSearchList.setAdapter(quickSearchAdapter);
        quickSearchList.setOnItemClickListener(this);
        // The quick-search presenter gets this fragment as its search provider here and as its
        // view in onViewCreated; the text watcher on searchEdit feeds it each change.
        quickSearchPresenter = new QuickSearchPresenterImpl();
        quickSearchPresenter.setSearchProvider(this);

        noSearchResults = view.findViewById(R.id.noSearchResults);
        searchEdit = view.findViewById(R.id.searchEdit);
        boolean isLandscape = OrientationUtils.INSTANCE.isLandscape(requireActivity());
        // Applied once at creation with the current focus; later the keyboard listener and
        // onConfigurationChanged re-evaluate it.
        updateActionBarVisibility(isLandscape, searchEdit.isFocused());

        searchEdit.addTextChangedListener(new QuickSearchEditTextChangedListener(quickSearchPresenter, log));

        searchProgress = view.findViewById(R.id.searchProgress);
        searchStop = view.findViewById(R.id.searchStop);
        searchStop.setOnClickListener(this);
        searchResultsHandle = view.findViewById(R.id.searchResultsHandle);
        searchResultsHandle.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //noinspection ConstantConditions
        final boolean openedFirstTime = !getArguments().containsKey(KEY_LAST_SEEN_MAP_CENTER);
        // openedFirstTime is true only when the arguments lack the center key that saveState adds.
        // The presenter is created before anything that calls into it, and the overlay is added
        // and the map redrawn so it appears at once.
        presenter = new CustomObjectMapPresenterImpl(this);
        syncedAreaOverlay = new SyncedAreaOverlay(getActivity(), this);
        mapView.getOverlayManager().add(syncedAreaOverlay);
        this.mapView.invalidate();

        // The search results list may use at most half of the main content height, for example a
        // cap of 600 px for 1200 px of content.
        this.quickSearchList.setHeightLimit(Math.round(getMainView().getContentMaxHeight() / 2f));
        quickSearchPresenter.setView(this);
        searchEdit.setHint(quickSearchPresenter.getSearchEditHint());
        // Keyboard changes re-run the action bar rule, so the bar is hidden only while the
        // keyboard is open in landscape.
        keyboardVisibilityListener = isOpen -> {
            boolean isLandscape = OrientationUtils.INSTANCE.isLandscape(requireActivity());
            updateActionBarVisibility(isLandscape, isOpen);
        };
        KeyboardListener.addListener(searchEdit, keyboardVisibilityListener);
        String geoData = getArguments().getString(KEY_GEO_DATA);
        // Geo data from the arguments is drawn only on the first opening; a recreated view does
        // not draw it again.
        if (!TextUtils.isEmpty(geoData) && openedFirstTime) {
            showGeoData(geoData);
        }

        // The rest of the setup needs a drawn map, so it is deferred until then.
        afterMapIsDrawn(view, openedFirstTime);
    }
    private void afterMapIsDrawn(final View view, final boolean openedFirstTime){
        runOnUIWhenMapIsDrawn(new Runnable() {
            @Override
            public void run() {
                // The callback may run after the fragment has been detached, so it returns before
                // touching the main view.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // Events are subscribed and the action bar built before presenter.onViewCreated,
                // and the map form wrapper is created last because it is handed the presenter.
                startListenGlobalEvents();
                buildActionBar();
                contentMaxHeight = getMainView().getContentMaxHeight();
                presenter.onViewCreated();
                initMapFormWrapper(view, openedFirstTime);
            }
        });
    }

    @Override
    public void onDestroyView(){
        // The listener is set in onViewCreated, so it is null if the view is destroyed before that
        // ran.
        if (keyboardVisibilityListener != null){
            KeyboardListener.removeListener(searchEdit, keyboardVisibilityListener);
        }
        // Shows the action bar again in case updateActionBarVisibility hid it during a landscape
        // search.
        getMainView().showActionBar();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is read from the new configuration and combined with the current search
        // focus.
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateActionBarVisibility(isLandscape, searchEdit.isFocused());
    }

    private void updateActionBarVisibility(boolean isLandscape, boolean searchFocused){
        // Only landscape together with a focused search box hides the bar; every other combination
        // shows it.
        if (isLandscape && searchFocused){
            getMainView().hideActionBar();
        }else{
            getMainView().showActionBar();
        }
    }

    @Override
    public void startListenGlobalEvents() {
        // Subscribes to five event types; onEvent dispatches on the exact event class and drops
        // any event while the fragment is detached.
        eventBus.listenEvent(this, DeviceLocationChangedEvent.class);
        eventBus.listenEvent(this, CustomInstanceOfflineEditSyncEvent.class);
        eventBus.listenEvent(this, CustomObjectResourceDownloaded.class);
        eventBus.listenEvent(this, COMapSavedEvent.class);
        eventBus.listenEvent(this, ActionBarMenuCreatedEvent.class);
    }

    private void buildActionBar(){
        // The custom actions presenter gets the view and the map presenter before the menu is
        // invalidated, so the rebuild in onEvent finds both set.
        this.customActionsPresenter.setView(this);
        this.customActionsPresenter.setPresenter(this.presenter);
        getMainView().invalidateActionbarMenu();
    }

    private void initMapFormWrapper(View parentView, boolean openedFirstTime){
        // Called from the drawn-map callback, so attachment is checked again before the wrapper is
        // built.
        if (!isAdded() || getActivity() == null) return;
        mapFormWrapper = new MapFormWrapper(this);
        mapFormWrapper.setFormContainer((FrameLayout) parentView.findViewById(R.id.formContainer));
        mapFormWrapper.setFragmentManager(getChildFragmentManager());
        Toolbar formToolbar = parentView.findViewById(R.id.formToolbar);
        mapFormWrapper.setViews(slidingUpPanelLayout, formToolbar);
        mapFormWrapper.setMapPresenter(this.presenter);
        // A record id in the arguments opens that instance's form only on the first opening;
        // otherwise the wrapper restores its state from the arguments bundle.
        if (getArguments().containsKey(CustomObjectMapFragment.KEY_MAP_RECORD) && openedFirstTime){
            int mapRecord = getArguments().getInt(CustomObjectMapFragment.KEY_MAP_RECORD);
            mapFormWrapper.showCustomInstance(getCOIdArg(), mapRecord);
        }else{
            mapFormWrapper.restoreState(getArguments());
        }
    }

    private void showGeoData(final String geoData){
        // Draws the GeoJSON 500 ms later, posted through the map view.
        mapView.postDelayed(new Runnable() {

            @Override
            public void run() {
                showGeoJSON(geoData);
            }
        }, 500L);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Teardown clears both presenters' views, notifies the map presenter and clears the
        // subtitle that showLastSyncTime sets.
        if (eventBus != null){
            eventBus.unregister(this);
        }
        quickSearchPresenter.onViewDetach();
        quickSearchPresenter.setView(null);
        customActionsPresenter.setView(null);
        presenter.onViewDetach();
        setActionBarSubTitle("");
    }

    @Override
    public boolean onBackButtonPressed() {
        // Back closes the topmost layer in order: map form, legend, save-area view, details panel,
        // then quick search. Each step that closes something returns false, and only when quick
        // search passes the press on does the superclass decide.
        if (isMapFormShown()){
            hideMapForm();
            return false;
        }
        if(ViewUtils.isVisible(legend)) {
            hideLegend();
            return false;
        }
        if(ViewUtils.isVisible(saveAreaView)) {
            hideSaveAreaView(); return false;
        }

        if (detailsViewHolder.isVisible()){
            return detailsViewHolder.onBackPressed();
        }
        // When quick search handles the press by returning false, the map presenter also stops its
        // search.
        if (!quickSearchPresenter.onBackButtonPressed()){
            presenter.onSearchStopClick();
            return false;
        }else{
            return super.onBackButtonPressed();
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        // Starts from all arguments so the bundle keeps server, ids and record key, then adds
        // modes and position.
        outState.putAll(getArguments());
        outState.putSerializable(KEY_MAP_MODE, getMode());
        outState.putSerializable(KEY_FORM_MODE, getFormMode());
        if (mapFormWrapper != null){
            mapFormWrapper.saveState(outState);
        }
        if (mapView!= null){
            // The saved center is the point under the pick marker, which differs from the map's
            // geometric center while the marker is raised for the form.
            IGeoPoint pickedLocation = getPickedLocation();

            outState.putParcelable(
                    KEY_LAST_SEEN_MAP_CENTER,
                    new GeoPoint(pickedLocation.getLatitude(), pickedLocation.getLongitude())
            );
            // getZoomLevel returns an int, so a fractional zoom such as 14.6 is stored as 14.
            outState.putInt(KEY_ZOOM_LEVEL, mapView.getZoomLevel());
        }
        super.saveState(outState);
    }

    @Override
    public void toggleLegend() {
        if (isLegendShown()){
            hideLegend();
        }else{
            showLegend();
        }
    }

    protected void showLegend(){
        // Opening the legend hides the details panel, so the two are not shown together.
        hideDetailsView();
        ViewUtils.setVisible(legend, true);
    }

    @Override
    public void hideLegend(){
        ViewUtils.setVisible(legend, false);
    }

    @Override
    public boolean isDetailsViewShown() {
        return detailsViewHolder.isVisible();
    }

    @Override
    public void hideDetailsView() {
        detailsViewHolder.hide();
    }

    @Override
    public String getMapLayersArg() {
        return getArguments().getString(KEY_MAP_LAYERS);
    }

    @Override
    public String getConditionsArg() {
        return getArguments().getString(KEY_CONDITIONS);
    }

    @Override
    public void showCustomInstance(int object, int record) {
        log.toDebug(String.format("Show instance on map, co '%d', id '%d'", object, record));
        // Expects initMapFormWrapper to have run; after the form is shown the overlay resumes
        // listening to touches.
        mapFormWrapper.showCustomInstance(object, record);
        syncedAreaOverlay.startListenTouchEvents();
    }

    @Override
    public void prepareDetailsForUserView() {
        detailsViewHolder.prepareDetailsForUserView();
    }

    @Override
    public void prepareDetailsForSiteView() {
        detailsViewHolder.prepareDetailsForSiteView();
    }

    @Override
    public int getViewIdArg() {
        //noinspection ConstantConditions
        return getArguments().getInt(KEY_VIEW_ID);
    }

    @Override
    public void runOnUI(Runnable runnable) {
        // Posts to the root view; if the view is gone the runnable is dropped.
        View child = getView();
        if (child != null) {
            child.post(runnable);
        }
    }

    @Override
    public void showActionbarProgress() {
        // Posted to the UI thread; show notifies the custom actions presenter before the main
        // view, and hide does it in the reverse order.
        this.runOnUI(new Runnable() {
            @Override
            public void run() {
                customActionsPresenter.onShowActionbarProgress();
                getMainView().showActionbarProgress();
            }
        });
    }

    @Override
    public void hideActionbarProgress() {
        this.runOnUI(new Runnable() {
            @Override
            public void run() {
                getMainView().hideActionbarProgress();
                customActionsPresenter.onHideActionbarProgress();
            }
        });
    }

    @Override
    public int getCOIdArg() {
        //noinspection ConstantConditions
        return getArguments().getInt(KEY_CO_ID);
    }

    @Override
    public void showCacheTip() {
        ViewUtils.setVisible(cacheTip, true);
    }

    @Override
    public void checkZoomLevelAndSaveArea() {
        log.toTrace(String.format(
                Locale.US,
                "Check zoom level and save area, current zoom %.5f, min %d, max %d",
                mapView.getZoomLevelDouble(),
                mapCacheProvider.getMinZoomLevel(),
                mapCacheProvider.getMaxZoomLevel()
        ));
        // Requires zoom 12 or more after truncation: 11.9 becomes 11 and shows the zoom error,
        // 12.0 opens the save-area view.
        if (mapView == null){
            toastProvider.showError(l10n.getStringFor(R.string.map_cache_large_area_error));
        } else if ((int)mapView.getZoomLevelDouble() < ZOOM_LEVEL__TOWN_OR_CITY_DISTRICT){
            toastProvider.showError(l10n.getStringFor(R.string.map_cache_zoom_to_city_error));
        }else{
            showSaveAreaView();
        }
    }

    @Override
    public void showLastSyncTime(String text) {
        setActionBarSubTitle(text);
    }

    @Override
    public void showLoadDetailsProgress() {
        detailsViewHolder.clearTable();
        detailsViewHolder.showDetailsProgress();
    }

    @Override
    public void showDetailsTable() {
        detailsViewHolder.showTable();
    }

    @Override
    public void showDetails(Map<String, String> details) {
        detailsViewHolder.showDetails(details);
    }

    @Override
    public MapCacheItem prepareMapCacheItem(String key, int minZoomLevel, int maxZoomLevel) throws StatusException {
        // The new cache item covers the focus window box, not the whole map view.
        return this.mapCacheProvider.makeNewCache(key, minZoomLevel, maxZoomLevel, makeFocusWindowBoundingBox());
    }

    @Override
    public void showMapCacheDownloadingDialog(MapCacheItem item) {
        // The provider prepares the item for progress before its progressDialogInfo is used as the
        // dialog message.
        MapCacheDownloadingDialog dialog = new MapCacheDownloadingDialog(item);
        mapCacheProvider.prepareItemForProgress(item);
        dialog.setMessage(item.progressDialogInfo);
        dialogProvider.show(dialog, "map_cache_downloading_progress");
    }

    @Override
    public void zoomToMyPositionWithPins(List<Pin> pins) {
        // One second after zooming starts, a new MapEventsListener is set on the map, the
        // presenter is told and the map is redrawn.
        super.zoomToMyPositionWithPins(pins, true, new ZoomListener() {
            @Override
            public void onZoomStarted(){
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.setMapListener(new MapEventsListener());
                        presenter.onZoomToPinsStarted();
                        mapView.invalidate();
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void showMyPosition(){
        super.showMyPosition();
        mapView.setMapListener(new MapEventsListener());
        mapView.invalidate();
    }

    @Override
    public void addMyPositionToMap() {
        GeoPoint myPoint = getMyPoint();
        // A zero latitude or longitude is taken as no position, and nothing is drawn while
        // detached.
        if (myPoint.getLatitude() == 0 || myPoint.getLongitude() == 0 || !isAdded() || getActivity() == null){
            return;
        }
        addMyPositionToMap(myPoint);
        mapView.invalidate();
    }

    @Override
    public boolean isManuallyCheckChanged(String alias) {
        return legend.isManuallyCheckChanged(alias);
    }

    @Override
    public boolean getManuallyCheck(String alias) {
        return legend.getManuallyCheck(alias);
    }

    @Override
    public void removeOldAndShowPinsOnMap(
            String alias, List<Pin> pins, int iconResourceId, ClusterMaker.ClusterClickListener listener
    ) {
        super.removeOldAndShowPinsOnMap(alias, pins, iconResourceId, listener);
    }

    @Override
    public void removeOldAndAddPinsToCache(
            String alias, List<Pin> pins, int iconResourceId, ClusterMaker.ClusterClickListener listener
    ) {
        super.removeOldAndAddPinsToCache(alias, pins, iconResourceId, listener);
    }

    @Override
    public boolean isShowingSearchResults() {
        // Any text in the search box counts as showing search results, even before a search
        // returns.
        return searchEdit.getText().length() > 0;
    }

    @Override
    public boolean isGroupManuallyCheckChanged(String alias) {
        return legend.isGroupManuallyCheckChanged(alias);
    }

    @Override
    public boolean getGroupManuallyCheck(String alias) {
        return legend.getGroupManuallyCheck(alias);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        LegendView.LegendGroup group = legend.getGroupAt(groupPosition);
        // Returning true for a disabled group consumes the click, so it does not expand or
        // collapse; enabled groups get the list's default handling.
        return !group.isEnabled();

    }

    protected void showSaveAreaView(){
        //Prepare view...
        ViewUtils.setVisible(saveAreaView, true);
        // Enters area-picking: drawer button hidden, title replaced, subtitle hidden, menu
        // invalidated and zoom buttons hidden.
        getMainView().hideDrawerButton();
        getMainView().setActionBarTitle(l10n.getStringFor(R.string.download_this_area));
        getMainView().hideActionBarSubTitle();
        getMainView().invalidateActionbarMenu();
        SaveAreaButtonsClickListener clickListener = new SaveAreaButtonsClickListener();
        ViewUtils.getSimpleView(saveAreaView, R.id.buttonPositive).setOnClickListener(clickListener);
        ViewUtils.getSimpleView(saveAreaView, R.id.buttonNegative).setOnClickListener(clickListener);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        //Store values.
        minZoomLevel = mapView.getMinZoomLevel();
        mapView.setMinZoomLevel((double) Math.max(mapCacheProvider.getMinZoomLevel(), ZOOM_LEVEL__TOWN_OR_CITY_DISTRICT));
        maxZoomLevel = mapView.getMaxZoomLevel();
        mapView.setMaxZoomLevel((double) mapCacheProvider.getMaxZoomLevel());
        // Snaps to a cache-valid zoom first, then counts tiles for the focus window at that zoom.
        BoundingBox cacheArea = moveToNearestCacheAvailableArea();
        loadAndShowTilesCount(cacheArea);
    }

    private BoundingBox moveToNearestCacheAvailableArea() {
        double zoomLevel = mapCacheProvider.getNearestValidZoomLevel(mapView.getZoomLevelDouble());
        // Zooms only when the gap exceeds 0.1 levels, without animation: 13.05 against 13 stays,
        // 13.5 against 13 jumps to 13.
        if (Math.abs(mapView.getZoomLevelDouble() - zoomLevel) > 0.1d) {
            mapView.getController().zoomTo(zoomLevel, 0L);
        }
        return makeFocusWindowBoundingBox();
    }

    private void loadAndShowTilesCount(BoundingBox box) {
        if (this.lastLoadTilesCountTask != null){
            // Cancels the previous count so only the latest box's result reaches the info text.
            this.lastLoadTilesCountTask.cancel(true);
        }
        this.lastLoadTilesCountTask = new LoadTilesCountTask(box);
        lastLoadTilesCountTask.execute();
    }

    protected void hideSaveAreaView(){
        ViewUtils.setVisible(saveAreaView, false);
        // Reverses showSaveAreaView; the zoom limits come back from fields stored there, so that
        // method must have run first.
        getMainView().showBurgerButton();
        getMainView().setActionBarTitle(getTitle());
        getMainView().showActionBarSubTitle();
        getMainView().invalidateActionbarMenu();
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
        //Restore values.
        mapView.setMinZoomLevel(minZoomLevel);
        mapView.setMaxZoomLevel(maxZoomLevel);
    }

    /**
     * Maps the inset focus window's pixel corners to geo points and bounds them; the four insets
     * come from dimension resources.
     */
    protected BoundingBox makeFocusWindowBoundingBox() {
        Resources resources = getResources();
        int offsetLeft = resources.getDimensionPixelSize(R.dimen.map_focus_windoe_offset_left);
        int offsetTop = resources.getDimensionPixelSize(R.dimen.map_focus_windoe_offset_top);
        int offsetRight = resources.getDimensionPixelSize(R.dimen.map_focus_windoe_offset_right);
        int offsetBottom = resources.getDimensionPixelSize(R.dimen.map_focus_windoe_offset_bottom);
        // Far edges are the view's right and bottom minus their insets, e.g. right 1080 with an
        // inset of 40 gives x 1040.
        int rightX = mapView.getRight() - offsetRight;
        int bottomY = mapView.getBottom() - offsetBottom;
        //corners of the focus window
        ArrayList<IGeoPoint> corners = new ArrayList<>(4);
        corners.add(makeGeoPointFromPixels(offsetLeft, offsetTop));
        corners.add(makeGeoPointFromPixels(rightX, offsetTop));
        corners.add(makeGeoPointFromPixels(offsetLeft, bottomY));
        corners.add(makeGeoPointFromPixels(rightX, bottomY));
        // The box spans the extremes of the four corner points.
        return BoundingBox.fromGeoPoints(corners);
    }

    /**
     * Scrolls notify the presenter and, while the save-area view is open, recount tiles for the
     * new window; zooms only refresh the action bar menu.
     */
    final class MapEventsListener implements MapListener {

        @Override
        public boolean onScroll(ScrollEvent event) {
            presenter.onMapScroll();
            if (ViewUtils.isVisible(saveAreaView)) {
                BoundingBox box = makeFocusWindowBoundingBox();
                loadAndShowTilesCount(box);
            }
            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            getMainView().invalidateActionbarMenu();
            return false;
        }
    }

    /**
     * Builds the area info string on a background thread; the pre and post steps run on the UI
     * thread and write selectedForCacheInfo.
     */
    private class LoadTilesCountTask extends AsyncTask<Void, Void, String> {
        private BoundingBox box;

        LoadTilesCountTask(BoundingBox box) {
            this.box = box;
        }

        @Override
        protected void onPreExecute() {
            selectedForCacheInfo.setText(l10n.getStringFor(R.string.loading_tiles_count_in_area));
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Combines the zoom at run time with the box captured when the task was created.
            return mapCacheProvider.makeSelectedAreaInfoString(mapView.getZoomLevelDouble(), box);
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is dropped when the fragment has been detached or the task cancelled.
            if (isAdded() && !isCancelled()) {
                selectedForCacheInfo.setText(result);
            }
        }
    }

    private final class SaveAreaButtonsClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // Negative closes the view; positive saves only while the map view exists.
            switch (v.getId()) {
                case R.id.buttonNegative : {
                    hideSaveAreaView();
                    break;
                }
                case R.id.buttonPositive : {
                    if (mapView != null){
                        saveArea();
                    }else{
                        toastProvider.showError(l10n.getStringFor(R.string.map_cache_large_area_error));
                    }
                    break;
                }
            }
        }

        /**
         * The range runs from the truncated current zoom to the cache max: zoom 14.7 with max 17
         * gives 14..17, four ticks and a range dialog; at zoom 17 there is one tick and it saves
         * directly.
         */
        private void saveArea(){
            int maxZoom = mapCacheProvider.getMaxZoomLevel();
            int minZoom = (int) mapView.getZoomLevelDouble();
            int tickCount = maxZoom - minZoom + 1;
            if (tickCount == 1){
                saveSingleLevelArea(minZoom, maxZoom);
            }else{
                showSelectSaveAreaRangeDialog(tickCount, minZoom, maxZoom);
            }
        }

        /**
         * A single level becomes a zero-width range on one tick and takes the same confirmation
         * path as the dialog.
         */
        private void saveSingleLevelArea(int minZoomLevel, int maxZoomLevel) {
            RangeDialogValue dialogValue = new RangeDialogValue();
            dialogValue.left = 0;
            dialogValue.right = 0;
            dialogValue.tickCount = 1;
            onSaveCacheConfirmed(dialogValue, minZoomLevel, maxZoomLevel);
        }

        private void showSelectSaveAreaRangeDialog(int tickCount, int minZoomLevel, int maxZoomLevel) {
            RangeDialogFragment dialog = new RangeDialogFragment();
            dialog.setTitle(l10n.getStringFor(R.string.adjust_cached_area));
            dialog.setLeftTitle(l10n.getStringFor(R.string.street));
            dialog.setRightTitle(l10n.getStringFor(R.string.region));
            dialog.setTickCount(tickCount);
            // The dialog accepts a range only when left is not past right; the error text is empty
            // and no description is shown.
            dialog.setOnValidateValueListener(new SimpleDialogFragment.OnValidateValueListener() {
                @Override
                public String getValidationError() {
                    return "";
                }

                @Override
                public String getValidationDescription() {
                    return null;
                }

                @Override
                public boolean isValueCorrect(Object newValue) {
                    RangeDialogValue value = (RangeDialogValue)newValue;
                    return value.left <= value.right;
                }
            });
            // A confirmed range is passed on with the zoom limits captured when the dialog was
            // built.
            dialog.setOnValueChangedListener((oldValue, newValue) -> CustomObjectMapFragment.this
                    .onSaveCacheConfirmed((RangeDialogValue) newValue, minZoomLevel, maxZoomLevel));
            dialog.setNegativeButtonText(l10n.getStringFor(R.string.cancel));
            dialog.setPositiveButtonText(l10n.getStringFor(R.string.ok));
            dialogProvider.show(dialog, "adjust_cache_area");
        }
    }

    /**
     * The presenter gets the zoom limits and range selection, and the save-area view closes right
     * after.
     */
    public void onSaveCacheConfirmed(RangeDialogValue dialogValue, int minZoomLevel, int maxZoomLevel) {
        this.presenter.onSaveAreaForCacheClick(minZoomLevel, maxZoomLevel, dialogValue);
        hideSaveAreaView();
    }

    @Override
    public Class getSubscriberClass() {
        return CustomObjectMapFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent event) {
        // Events arriving after detach are dropped before any dispatch.
        if(!isAdded() || getActivity() == null) {
            return;
        }
        // Compares exact classes, so subclasses of these events fall through every branch.
        Class eventClass = event.getClass();
        if (eventClass == CustomObjectResourceDownloaded.class){
            CustomObjectResourceDownloaded resourceDownloaded = (CustomObjectResourceDownloaded)event;
            this.onCustomObjectResourceDownloaded(resourceDownloaded);
        }
        else if(eventClass == DeviceLocationChangedEvent.class) {
            // The location button's tag flips in onClick; true follows the position at street
            // level, otherwise it zooms to the position with no pin list.
            Object tag = buttonMyLocation.getTag();
            boolean zoomButtonPressed = tag != null && (boolean) tag;
            if (zoomButtonPressed){
                this.showMyPositionAtStreetLevel();
            }else{
                this.zoomToMyPositionWithPins(null, false);
            }
        }
        else if (eventClass == CustomInstanceOfflineEditSyncEvent.class){
            CustomInstanceOfflineEditSyncEvent eventSync = (CustomInstanceOfflineEditSyncEvent)event;
            // Sync events for another server or object are ignored.
            if (!eventSync.server.equals(getServer()) || eventSync.object != getCOIdArg()){
                return;
            }
            presenter.onOfflineEditSyncEvent(eventSync);
        }
        else if (eventClass == COMapSavedEvent.class){
            COMapSavedEvent savedEvent = (COMapSavedEvent)event;
            // Saved-map events must match server, object and view, or they are ignored.
            if (
                    !savedEvent.server.equals(getServer())
                            || savedEvent.coId != getCOIdArg()
                            || savedEvent.viewId != getViewIdArg()
            ){
                return;
            }
            presenter.onCOMapSavedEvent(savedEvent);
        }
        else if (
                eventClass == ActionBarMenuCreatedEvent.class
                && isAdded() && !isRemoving() && getActivity() != null
        ){
            ActionBarMenuCreatedEvent menuCreatedEvent = (ActionBarMenuCreatedEvent)event;
            customActionsPresenter.rebuildActionsMenu(menuCreatedEvent.getMenu());
        }
    }

    protected void onCustomObjectResourceDownloaded(CustomObjectResourceDownloaded event) {
        // Only a VIEW resource downloaded for this object and server marks updates available;
        // getCustomObject may load the object on first use.
        if (
                event.object != getCustomObject().getId()
                || !getServer().equals(event.server)
                || event.resource != CustomObjectResourceDownloaded.Resource.VIEW
        ){
           return;
        }
        customActionsPresenter.onUpdatesAvailable();
    }

    @Override
    public Projection getLastSyncedProjection() {
        return this.presenter.getLastSyncedProjection();
    }

    @Override
    public Projection getCurrentProjection() {
        return this.mapView.getProjection();
    }

    @Override
    public boolean isLegendShown() {
        return ViewUtils.isVisible(legend);
    }

    @Override
    public void onCheckChanged(LegendView.LegendItem item, boolean isChecked) {
        presenter.onLegendCheckChanged(item, isChecked);
    }

    @Override
    public void onGroupCheckChanged(LegendView.LegendGroup group, boolean isChecked) {
        presenter.onGroupCheckChanged(group, isChecked);
    }

    @Override
    public void onClusterClick(List<Marker> items) {
        // Closes the legend and collects pins only from PinMarker items, skipping other markers,
        // before zooming to them.
        log.toInfo(String.format("Cluster clicked, markers size: %d", items.size()));
        ViewUtils.setVisible(legend, false);
        List<Pin> pins = new ArrayList<>(items.size());
        for (Marker item : items){
            if (item instanceof PinMarker){
                PinMarker marker = (PinMarker)item;
                Pin pin = marker.getPin();
                pins.add(pin);
            }
        }
        zoomToPins(pins);
    }

    @Override
    public void onPinClick(CustomObjectPin pin) {
        log.toInfo(String.format("Pin item click: %s", pin.getGeoPoint()));
        List<CustomObjectPin.Item> items = pin.getItems();
        log.toInfo(String.format("Items count: %d", items.size()));
        // The presenter decides what a pin click shows; the item count is only logged.
        presenter.onPinClick(pin);

    }

    @Override
    public void onPinStartTouch(CustomObjectPin pin) {
        // Touching a pin pauses the overlay's touch listening, and releasing resumes it.
        syncedAreaOverlay.forbidListenTouchEvents();
    }

    @Override
    public void onPinEndTouch(CustomObjectPin pin) {
        syncedAreaOverlay.startListenTouchEvents();
    }

    @Override
    public void refreshLegend(final List<LegendView.LegendGroup> legendGroupList) {
        // The full legend updates at once; the quick list is rebuilt in a post on its own view.
        legend.update(legendGroupList);
        quickLegend.post(new Runnable(){

            @Override
            public void run() {
                quickLegendAdapter.clear();
                for (LegendView.LegendGroup group : legendGroupList){
                    for (LegendView.LegendItem legendItem : group.getItems()){
                        quickLegendAdapter.add(legendItem);
                        // With 9 items the height is recalculated six times, at counts 1 to 6, and
                        // items 7 to 9 are added without growing it.
                        if (quickLegendAdapter.getCount() <= MAX_SHOWING_QUICK_LEGEND_ITEMS){
                            recalculateQuickLegendHeight();
                        }
                    }
                }
                quickLegendAdapter.notifyDataSetChanged();
            }
        });
    }

    private void recalculateQuickLegendHeight(){
        if (!isAdded()){
            return;
        }
        ViewGroup.LayoutParams params = quickLegend.getLayoutParams();
        int totalHeight = 0;
        // Measures each row unconstrained with fresh views, adds 6dp padding top and bottom plus
        // dividers between rows, taken from the full legend; 3 rows of 40 px at density 3 with
        // divider 2 give 120 + 36 + 4 = 160.
        for (int i = 0; i < quickLegendAdapter.getCount(); i++) {
            View listItem = quickLegendAdapter.getView(i, null, quickLegend);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        int padding = getPixelsFromDp(6);
        int totalDividersHeight = legend.getDividerHeight() * (quickLegendAdapter.getCount() - 1);

        params.height = totalHeight + padding * 2 + totalDividersHeight;
        quickLegend.setLayoutParams(params);
        quickLegend.requestLayout();
    }

    private int getPixelsFromDp(int dpSize){
        float density = getContext().getResources().getDisplayMetrics().density;
        // Truncates, so 6dp at density 2.625 is 15.75 and becomes 15 px.
        return (int)(dpSize * density);
    }

    @Override
    public boolean isLegendGroupEnabled(String iconAlias) {
        return legend.isLegendGroupEnabled(iconAlias);
    }

    @Override
    public void showPinItems(List<CustomObjectPin.Item> items) {
        detailsViewHolder.showPinItems(items);
    }

    @Override
    public void onPinItemClick(CustomObjectPin.Item item) {
        presenter.onPinItemClick(item);
    }

    @Override
    public void forceSync() {
        presenter.onMenuSyncClick();
    }

    @Override
    public void removeOldAndShowPinsOnMap(String alias, Collection<CustomObjectPin> pins) {
        // Nothing is drawn when no clusterer can be built because the activity is gone.
        MarkerClusterer clusterer = makeClusterMaker(pins);
        if (clusterer != null){
            this.removeOldAndShowOverlayOnMap(alias, clusterer);
        }
    }

    @Override
    public void zoomTo(final BoundingBox box, final int zoomLevel) {
        // Centers on the box's center; the box size does not affect zoom, only the given level
        // does.
        final IGeoPoint point = box.getCenter();
        this.zoomTo(point, zoomLevel);
    }

    private void zoomTo(final IGeoPoint point, final int zoomLevel){
        // Runs 300 ms later through the search list's postDelayed, which drops it if the list is
        // missing or the fragment detached.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                log.toInfo(String.format("Zoom to %s", point));
                log.toInfo(String.format("Zoom level %d", zoomLevel));
                // Zoom is set before centering.
                mapView.getController().setZoom(zoomLevel);
                mapView.getController().setCenter(point);
            }
        }, 300);

    }

    @Override
    public void invalidateActionbarMenu() {
        this.getMainView().invalidateActionbarMenu();
    }

    @Override
    public CustomForm getCurrentMapForm() {
        // Null until the wrapper has been created after the map is drawn.
        return mapFormWrapper != null ? mapFormWrapper.geCurrentFormView() : null;
    }

    @Override
    public GeoPoint getMyPosition() {
        return this.getMyPoint();
    }

    @Override
    public void invalidatePickPointPosition() {
        runOnUIWhenMapIsDrawn(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) pickPoint.getLayoutParams();
                int oldTopMargin = layoutParams.topMargin;
                // The marker sits at a quarter of the map height while a full form is shown, else
                // at half. Map 1600 px, pointHeight 144, padding 12: half gives 800 - 132 = 668,
                // quarter gives 268.
                if (isMapFormShown() && getFormMode() != FormMode.ACTIONS_ONLY){
                    layoutParams.topMargin = Math.round(
                            (mapView.getHeight() / 4f) - pointHeight + pointPadding
                    );
                }else{
                    layoutParams.topMargin = Math.round(
                            (mapView.getHeight() / 2f) - pointHeight + pointPadding
                    );
                }
                pickPoint.setLayoutParams(layoutParams);
                // No recentering on first placement, when the old margin is 0 or less, when the
                // margin is unchanged or while the marker is hidden.
                if (oldTopMargin <= 0 || oldTopMargin == layoutParams.topMargin){
                    return;
                }
                if (pickPoint.getVisibility() == View.GONE){
                    return;
                }
                int x = Math.round(mapView.getX() + mapView.getWidth() / 2.0f);
                int y;
                // In both branches the geo point under the old marker ends up under the new one.
                // Moving 268 to 668: y = 400, which becomes center 800, the new marker row. Moving
                // 668 to 268: y = 268 + 668 + 264 = 1200 is centered, shifting 400 px up, so old
                // row 800 lands at 400.
                if (oldTopMargin < layoutParams.topMargin){
                    y = oldTopMargin + pointHeight - pointPadding;
                }else{
                    y = layoutParams.topMargin + oldTopMargin + (pointHeight - pointPadding) * 2;
                }
                IGeoPoint point = mapView.getProjection().fromPixels(x, y);

                mapView.getController().setCenter(point);
            }
        });
    }

    @Override
    public void listenMapScrollEvents() {
        // Adds another listener rather than replacing the existing one.
        mapView.addMapListener(new MapEventsListener());
    }

    @Override
    public String getServer() {
        return getArguments().getString(KEY_SERVER);
    }

    @Override
    public void disableAppendByScroll() {
        quickSearchList.setOnScrollListener(null);
    }

    @Override
    public void reopenView() {
        Bundle arguments = getArguments();
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(arguments)
                .buildForClass(CustomObjectMapFragment.class);
        navigationManager.navigateInstead(page);
    }

    @Override
    public void updateTitle() {
        getMainView().setActionBarTitle(getTitle());
    }

    @Override
    public void navigateBack() {
        navigationManager.navigateBack();
    }

    @Override
    public void hideSyncIcon() {
        getMainView().hideActionBarSubTitleIcon();
    }

    protected MarkerClusterer makeClusterMaker(Collection<CustomObjectPin> pins) {
        // Returns null once detached; callers then skip drawing.
        if (getActivity() == null) {
            return null;
        }
        CustomObjectClusterMaker maker = new CustomObjectClusterMaker(getActivity());
        maker.setClickListener(this);
        // Each pin makes its own marker, and this fragment is the maker's click listener.
        for (Pin pin: pins){
            maker.add(pin.makeMarker());
        }
        return maker;
    }

    @Override
    public void clearSearchEdit() {
        searchEdit.setText("");
    }

    @Override
    public void hideSearchProgress() {
        ViewUtils.setVisible(searchProgress, false);
    }

    @Override
    public void hideSearchStopButton() {
        ViewUtils.setVisible(searchStop, false);
    }

    @Override
    public void showSearchStopButton() {
        ViewUtils.setVisible(searchStop, true);
    }


    @Override
    public CustomObject getCustomObject() {
        // Loaded once from the provider and cached for the fragment's life.
        if (customObject == null){
            COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            customObject = coProvider.getCustomBy(getCOIdArg(), getServer());
        }
        return customObject;
    }

    @Override
    public String getEnteredSearchQuery() {
        return searchEdit.getText().toString();
    }

    @Override
    public void hideNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, false);
    }

    @Override
    public void showLastInstancesForView() {
        // Clears results and hides both list and handle before the presenter returns to the view's
        // default content.
        quickSearchAdapter.clear();
        quickSearchAdapter.notifyDataSetChanged();
        ViewUtils.setVisible(quickSearchList, false);
        ViewUtils.setVisible(searchResultsHandle, false);
        presenter.onReturnToDefaultView();
    }

    @Override
    public void showLocalSearchResults(final List<? extends QuickSearchItem> items) {
        // Posted to the list view; replaces the adapter's items, while appendSearchResults adds to
        // them.
        quickSearchList.post(new Runnable() {
            @Override
            public void run() {
                quickSearchAdapter.clear();
                appendSearchResults(items);
            }
        });
    }

    @Override
    public void showSearchProgress() {
        // Ignored before the list exists or after detach.
        if (quickSearchList == null || !isAdded()){
            return;
        }
        quickSearchList.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setVisible(searchProgress, true);
            }
        });
    }

    @Override
    public void showError(String message) {
        toastProvider.showError(message);
    }

    @Override
    public void showError(String title, String message) {
        toastProvider.showError(title, message);
    }

    @Override
    public void showWarning(String message) {
        toastProvider.showWarning(message);
    }

    @Override
    public void showWarning(String title, String message) {
        toastProvider.showWarning(title, message);
    }

    @Override
    public void showInfo(String message) {
        toastProvider.showInfo(message);
    }

    @Override
    public void showInfo(String title, String message) {
        toastProvider.showInfo(title, message);
    }

    @Override
    public void showActionToast(String successMsg, String repeatOfMsg, String descriptionMsg, Runnable actionHandler) {
        toastProvider.showActionToast(
                successMsg,
                repeatOfMsg,
                descriptionMsg,
                actionHandler
        );
    }

    @Override
    public void openViewFragment(CustomActionExecutionResult actionExecutionResult) {
        // Arguments for the instances grid: server, target object, optional view and conditions.
        Bundle args = new Bundle(4);
        args.putString("server", getServer());
        args.putInt("view_co_id", actionExecutionResult.coID);
        if (actionExecutionResult.viewID != null) {
            args.putInt("specified_view", actionExecutionResult.viewID);
        }
        String navigationConditions = getConditions(actionExecutionResult);
        args.putString("view_conditions", navigationConditions);

        NavigationPage page = new NavigationPage.Builder().setArguments(args)
                .buildForClass(CustomInstancesFragment.class);
        navigationManager.navigateTo(page, false);
    }
    private String getConditions(CustomActionExecutionResult actionExecutionResult){
        // Co1 setups use the raw conditions. Otherwise the options JSON's "filter" entry is
        // returned as a string, e.g. {"filter":"x"} gives "x"; a parse error is logged, and a
        // parse error or missing key gives null.
        if (ConfigHelper.isCo1()){
            return actionExecutionResult.conditions;
        }
        if (!TextUtils.isEmpty(actionExecutionResult.options)
                && actionExecutionResult.options.contains("filter")){
            try {
                Map<String, Object> optionsMap = Converter.mapFromJSON(actionExecutionResult.options, String.class, Object.class);
                if (optionsMap.containsKey("filter")){
                    return String.valueOf(optionsMap.get("filter"));
                }
            } catch (JsonParseException e) {
                log.toError(String.format("getConditions parse error: %s", e.getMessage()));
            }
        }
        return null;
    }

    @Override
    public void openInstanceDetailsFragment(
            int coIdFrom,
            int ciIdFrom,
            int viewIdFrom,
            boolean readOnly,
            boolean forceLoadInstanceFromDB
    ) {
        // Opens the form by ids, forwarding the read-only and load-from-database flags.
        Bundle args = new Bundle(6);
        args.putString("server", getServer());
        args.putInt("form_co_id", coIdFrom);
        args.putInt("form_ci_id", ciIdFrom);
        args.putInt("view_id", viewIdFrom);
        args.putBoolean("force_get_instance_from_db", forceLoadInstanceFromDB);
        args.putBoolean("read_only_mode", readOnly);

        NavigationPage page = new NavigationPage.Builder()
                .setArguments(args).buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(page, false);
    }

    @Override
    public void openInstanceDetailsFragment(CustomActionExecutionResult narrowData, Bundle getterData) {
        Bundle args = new Bundle(15);
        // Passes the redirect instance itself, with optional view and target field and the form
        // tab.
        args.putSerializable("form_instance", narrowData.getInstanceForRedirect());
        if (narrowData.viewID != null) {
            args.putInt("view_id", narrowData.viewID);
        }
        if (narrowData.field != null) {
            args.putString("target_field", narrowData.field);
        }
        args.putString("form_tab", narrowData.tab);

        NavigationPage page = new NavigationPage.Builder()
                .setArguments(args).buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(page, false);
    }

    @Override
    public MainView getMainView() {
        return super.getMainView();
    }

    @Override
    public void setOnCreateOnViewListener(JSCustomContext.OnCreateOnViewListener onCreateOnViewListener) {
        this.onCreateOnViewListener = onCreateOnViewListener;
    }

    @Override
    public JSCustomContext.OnGetMapViewCoordinatesListener getOnGetMapViewCoordinatesListener() {
        // Returns a new listener each call that reads the pick marker's location when asked.
        return new JSCustomContext.OnGetMapViewCoordinatesListener() {
            @Override
            public IGeoPoint getPickedLocationGeoPoint() {
                return CustomObjectMapFragment.this.getPickedLocation();
            }
        };
    }

    @Override
    public JSCustomContext.MapModeListener getMapModeListener() {
        return new JSCustomContext.MapModeListener() {
            @Override
            public void setMapMode(final MapMode newMode) {
                // Mode changes from the script context are posted to the UI thread before reaching
                // the presenter; reads return the field directly.
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        CustomObjectMapFragment.this.presenter.changeMode(newMode);
                    }
                });
            }

            @Override
            public MapMode getCurrentMapMode() {
                return CustomObjectMapFragment.this.mapMode;
            }
        };
    }

    @Override
    public void showSyncIcon(int iconRes, View.OnClickListener listener) {
        this.getMainView().showActionBarSubTitleIcon(iconRes, listener);
        this.setActionBarSubTitleClickListener(listener);
    }

    @Override
    public void animateToPointOverMapForm(IGeoPoint point) {
        // Projects to pixels, shifts down by a quarter of content height unless only actions show,
        // projects back and animates there, so the point ends above center. Content 1200 px shifts
        // 300 px.
        Point destination = mapView.getProjection().toPixels(point, null);
        int yCoordinate = getFormMode() == FormMode.ACTIONS_ONLY ? destination.y : destination.y + (contentMaxHeight / 4);
        destination.set(destination.x, yCoordinate);
        IGeoPoint destinationPoint = mapView.getProjection().fromPixels(destination.x, destination.y);
        mapView.getController().animateTo(destinationPoint);
    }

    @Override
    public boolean isMapFormShown() {
        // False until the wrapper exists; hideMapForm expects the wrapper and goes through its
        // back handling.
        return this.mapFormWrapper != null && mapFormWrapper.isVisible();
    }

    @Override
    public CustomInstance getMapFormInstance() {
        return this.mapFormWrapper != null ? mapFormWrapper.getShowingInstance() : null;
    }

    @Override
    public void hideMapForm() {
        this.mapFormWrapper.onBackButtonPressed();
    }

    @Override
    public JSCustomContext.OnCreateOnViewListener getOnCreateOnViewListener() {
        return onCreateOnViewListener;
    }

    @Override
    public CustomView getCustomView() {
        // Loaded once; a StatusException is logged and null returned without caching, so the next
        // call tries again.
        if (customView == null){
            CustomResourceProvider<CustomView> viewProvider = DependencyInjector
                    .getInstance(CustomViewProviderImpl.class);
            try {
                customView = viewProvider.getResource(
                        getServer(),
                        getCOIdArg(),
                        getViewIdArg()
                );
            } catch (StatusException e) {
                log.toError(e);
                return null;
            }
        }
        return customView;
    }

    @Override
    public void setQuickSearchVisible(boolean isSearchSupport) {
        // Hiding the search also hides list and handle; showing opens the list.
        ViewUtils.setVisible(quickSearchContainer, isSearchSupport);
        if (isSearchSupport){
           this.showQuickSearchList();
        }else{
            ViewUtils.setVisible(quickSearchList,false);
            ViewUtils.setVisible(searchResultsHandle, false);
        }
    }

    @Override
    public void setQuickLegendVisible(boolean isEnabled) {
        ViewUtils.setVisible(quickLegendBtn, isEnabled);
    }

    @Override
    public MapMode getMode() {
        return mapMode;
    }

    @Override
    public FormMode getFormMode() {
        return formMode;
    }

    @Override
    public void setMode(MapMode mode) {
        mapMode = mode;
    }

    @Override
    public void setFormMode(FormMode formMode) {
        this.formMode = formMode;
    }

    @Override
    public void hideAllPins() {
        removeAllOverlaysFromMap();
    }

    @Override
    public IGeoPoint getPickedLocation() {
        // x is the map's horizontal middle in parent coordinates, e.g. width 1080 at x 0 gives
        // 540; y is the row under the marker's tip.
        int x = Math.round(mapView.getX() + mapView.getWidth() / 2.0f);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) pickPoint.getLayoutParams();
        int y = layoutParams.topMargin + pointHeight - pointPadding;
        return mapView.getProjection().fromPixels(x, y);
    }

    @Override
    public void setPickLocationViewVisible(boolean visible) {
        ViewUtils.setVisible(pickPoint, visible);
        this.invalidatePickPointPosition();
    }

    @Override
    public void appendSearchResults(List<? extends QuickSearchItem> crossLinkInstances) {
        // An empty batch changes nothing, not even the keyboard. Each item is cast to
        // CustomObjectMapPoint, the adapter's element type.
        if (!crossLinkInstances.isEmpty()){
            deviceManager.hideKeyboard(searchEdit);
            for (QuickSearchItem quickSearchItem : crossLinkInstances) {
                quickSearchAdapter.add((CustomObjectMapPoint) quickSearchItem);
            }
            quickSearchAdapter.setSearchQuery(searchEdit.getText().toString());
            quickSearchAdapter.notifyDataSetChanged();
            showQuickSearchList();
        }
    }

    @Override
    public int getShowingSynchronizedInstancesCount() {
        // The number of listed items, i.e. the offset for the next page.
        return quickSearchAdapter.getCount();
    }

    @Override
    public void showNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, true);
        ViewUtils.setVisible(searchResultsHandle, false);
        deviceManager.hideKeyboard(searchEdit);
    }

    @Override
    public List<QuickSearchItem> getAllItemsFromCurrentView() {
        // Both current-view lookups return empty immutable lists.
        return Collections.emptyList();
    }

    @Override
    public List<? extends QuickSearchItem> getSuitItemsFromCurrentView() {
        return Collections.emptyList();
    }

    @Override
    public void enableSearchScrollListener(String query) {
        // This fragment is passed as both the first and third constructor arguments.
        quickSearchListScrollListener = new QuickSearchListScrollListener(
                this, query, this
        );
        quickSearchList.setOnScrollListener(quickSearchListScrollListener);
    }

    @Override
    public void enableDefaultScrollListener() {
        quickSearchList.setOnScrollListener(null);
    }

    @Override
    public void showListSyncFooter() {
    }

    @Override
    public void hideListSyncFooter() {
    }

    @Override
    public void postDelayed(Runnable runnable, long millisDelay) {
        // Delayed posts are dropped when detached or when the list is not created yet.
        if (this.quickSearchList != null && isAdded()){
            quickSearchList.postDelayed(runnable, millisDelay);
        }
    }

    @Override
    public boolean isStillVisible() {
        // Counted as visible while attached.
        return isAdded();
    }

    @Override
    public void forbidSearchScrollListener() {
        if (quickSearchListScrollListener != null){
            quickSearchListScrollListener.setForbidden(true);
        }
    }

    @Override
    public List<QuickSearchItem> getShowingItems() {
        // Copies the adapter's items in list order.
        List<QuickSearchItem> result = new ArrayList<>(quickSearchAdapter.getCount());
        for (int index = 0; index < quickSearchAdapter.getCount(); index++) {
            result.add(quickSearchAdapter.getItem(index));
        }
        return result;
    }

    @Override
    public boolean isNoSearchResultsVisible() {
        return noSearchResults.getVisibility() == View.VISIBLE;
    }

    @Override
    public List<String> getFieldsForQuickSearch() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // The location button tag starts null, meaning not pressed; the first press shows plain
        // crosshairs and zooms to the location, the next shows the GPS icon and goes back to
        // default, and the tag then flips.
        switch (v.getId()){
            case R.id.quickLegendBtn:
                ViewUtils.setVisible(this.quickLegend, true);
                break;
            case R.id.buttonCacheTipClose:
                ViewUtils.setVisible(cacheTip, false);
                presenter.onCacheTipClose();
                break;
            case R.id.myLocation:
                Object tag = buttonMyLocation.getTag();
                boolean zoomButtonPressed = tag != null && (boolean) tag;
                if (!zoomButtonPressed){
                    buttonMyLocation.setImageResource(R.drawable.ic_crosshairs_grey600_18dp);
                    presenter.onZoomToMyLocationClick();
                }else{
                    buttonMyLocation.setImageResource(R.drawable.ic_crosshairs_gps_grey600_18dp);
                    presenter.onZoomBackToDefaultClick();
                }
                buttonMyLocation.setTag(!zoomButtonPressed);
                break;
            case R.id.searchResultsHandle:
                if (this.quickSearchList.getVisibility() == View.VISIBLE){
                    hideQuickSearchList();
                } else {
                    showQuickSearchList();
                }
                break;
            case R.id.searchStop:
                // Stop resets both the quick-search and map presenters.
                quickSearchPresenter.onSearchStopClick();
                presenter.onSearchStopClick();
                break;
        }
    }

    /**
     * Time of the last ACTION_DOWN on the quick legend, read on ACTION_UP.
     */
    private long lastTouchDown;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Handles only quick legend touches and always returns false, so the list still scrolls;
        // up after 150 ms hides it, after 250 ms it stays.
        if (view.getId() != R.id.quickLegendList) {
            return false;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastTouchDown = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                if (System.currentTimeMillis() - lastTouchDown < CLICK_ACTION_THRESHHOLD) {
                    ViewUtils.setVisible(this.quickLegend, false);
                    return false;
                }
        }
        return false;
    }

    @Override
    public List<QuickSearchItem> getItemsByOffset(String enteredText, int offset) throws StatusException {
        // The offset is passed on as the count parameter of the server query.
        return findInstancesByQueryOnServer(getCOIdArg(), getViewIdArg(), offset, enteredText);
    }

    @Override
    public int getItemsSyncLimit() {
        return presenter.geItemsSyncLimit();
    }

    @Override
    public List<QuickSearchItem> findInstancesByQueryOnServer(int coID, int viewId, int count, String enteredText)
            throws StatusException {
        return this.presenter.findInstancesByQueryOnServer(coID, viewId, count, enteredText);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Target zoom is the map maximum minus 12, e.g. max 19 gives 7; the map centers on the
        // item after 300 ms.
        hideQuickSearchList();
        CustomObjectMapPoint item = quickSearchAdapter.getItem(position);
        IGeoPoint geoPoint = item.getGeoPoint();
        int maxZoomLevel = (int) this.mapView.getMaxZoomLevel();
        int zoomLevel = maxZoomLevel - ZOOM_LEVEL__TOWN_OR_CITY_DISTRICT;
        this.zoomTo(geoPoint, zoomLevel);
    }

    private void hideQuickSearchList() {
        ViewUtils.setVisible(quickSearchList, false);
        // With results, the handle reads the show label with the count, e.g. five results give
        // "text (5)" uppercased; with none it is hidden.
        int offset = quickSearchAdapter.getCount();

        if (offset > 0){
            String text = l10n.getStringFor(R.string.show_results);
            String textWithOffset = String.format("%s (%d)", text, offset);
            searchResultsHandle.setText(textWithOffset.toUpperCase());
        }
        boolean isAllowShowResultsMsg = offset > 0;
        ViewUtils.setVisible(searchResultsHandle, isAllowShowResultsMsg);
    }

    private void showQuickSearchList() {
        ViewUtils.setVisible(quickSearchList, true);
        // While the list is shown the handle carries the hide label, visible only when there are
        // results.
        searchResultsHandle.setText(l10n.getStringFor(R.string.hide).toUpperCase());
        boolean isAllowShowHideMsg = quickSearchAdapter.getCount() > 0;
        ViewUtils.setVisible(searchResultsHandle, isAllowShowHideMsg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Forwards to the map form wrapper, which must exist by then.
        mapFormWrapper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes -1 as the row layout because getView inflates its own layout.
     */
    private static class QuickLegendAdapter extends ArrayAdapter<LegendView.LegendItem> {
        private final Context context;

        public QuickLegendAdapter(Context context){
            super(context, -1);
            this.context = context;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LegendView.LegendItem item = getItem(position);
            ViewHolder holder;
            // New rows keep their holder in the tag; recycled rows reuse it, and icon and title
            // are set each time.
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.quick_legend_item, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.iconLeft);
                holder.title = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            holder.icon.setImageDrawable(item.icon);
            holder.title.setText(item.title);
            return convertView;
        }

        private static final class ViewHolder{
            ImageView icon;
            TextView title;
        }

    }
}
