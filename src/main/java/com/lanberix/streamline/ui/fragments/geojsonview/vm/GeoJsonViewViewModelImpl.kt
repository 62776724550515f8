/*
 * Drives a map screen that shows a cached GeoJSON layer, its legend and optional point and line
 * drawing. load stores the arguments and starts loading; the cached JSON comes from
 * MapViewCacheRepository, either per embedded record or per view, and is size-checked before use,
 * while fillContext builds a JS environment and hands it to geoJsonData, the feature action
 * executor and the context menu creator. geoJsonData reports back through the GeoJsonListener
 * callbacks, and this class turns those callbacks and UI taps into LiveData values and one-shot
 * GeoJsonViewEvent zoom, freeze and menu events. Drawing edits change geoJsonData inside
 * withContext(Dispatchers.IO), parse the legend again, publish both and then run the map-draw
 * action.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanberix.streamline.R
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionResultTarget
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.data.record.repository.GeoPoint
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.repository.MapViewCacheRepository
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.SingleLiveEvent
import com.lanberix.streamline.ui.fragments.base.SubtitleData
import com.lanberix.streamline.ui.fragments.geojsonview.logic.Legend
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendGroup
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendItem
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendItemSimple
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendMultiItem
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendParser
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendSection
import com.lanberix.streamline.ui.fragments.geojsonview.logic.find
import com.lanberix.streamline.ui.fragments.geojsonview.logic.findChildren
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureActionsExecutor
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureContextMenuCreator
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.PopupFormListener
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.RecordIdsPair
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.StringUtils
import java.util.concurrent.CountDownLatch
import kotlin.math.abs
import com.lanberix.streamline.domain.js.EnvironmentTarget
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements CoroutineScope itself so that bare launch calls, as in addPoint and
 * deleteSelectedFeature, run in viewModelScope and are cancelled together with it.
 */
class GeoJsonViewViewModelImpl(
    private val logger: Logger,
    l10n: L10NProvider,
    navigationManager: NavigationManager,
    private val coProvider: COProvider,
    private val modelResourcesRepository: ModelResourcesRepository,
    private val mapViewCacheRepository: MapViewCacheRepository,
    internal val featureActionsExecutor: FeatureActionsExecutor,
    internal val featureContextMenuCreator: FeatureContextMenuCreator,
    private val toastProvider: ToastProviderImpl,
    private val viewsProvider: CustomResourceProvider<CustomView>,
    internal val jsEnvironmentBuilderCreator: JSEnvironmentBuilderCreator,
    internal val legendParser: LegendParser,
    private val appearanceOptionsParser: AppearanceOptionsParser,
    private val positionsRepository: PositionsRepository,
    private val configProvider: ConfigProvider,
    private val deviceService: DeviceService
) :
    GeoJsonViewViewModel(l10n, navigationManager),
    UserInterface,
    GeoJsonListener,
    PopupFormListener,
    CoroutineScope {

    /**
     * Delegating to viewModelScope means launch and viewModelScope.launch behave the same here;
     * both are cancelled by onCleared through cancelChildren.
     */
    override val coroutineContext: CoroutineContext
        get() = viewModelScope.coroutineContext

    private val TAG = GeoJsonViewViewModel::class.qualifiedName

    /**
     * A one-shot event stream for zoom, freeze, sync and context menu commands, so a command is
     * not replayed to a re-subscribing observer the way a plain LiveData value would be.
     */
    private val viewEvent = SingleLiveEvent<GeoJsonViewEvent>()

    /**
     * Republishes the same geoJsonData instance after each change so that observers redraw; the
     * value is never a different object.
     */
    internal val geoJson: MutableLiveData<GeoJson> = MutableLiveData()

    /**
     * The live GeoJSON model, which receives this view model as its listener, so its callbacks
     * (onChanged, onGeoJsonAdded, onFeatureHighlighted and so on) come back into this class.
     */
    override val geoJsonData: GeoJson = GeoJsonImpl(this)

    /**
     * Stays null if initView fails; initTitle then falls back to the generic map title, and
     * getAppearanceOptions returns null.
     */
    private var currentView: CustomView? = null
    private var viewArgs: ViewArgs? = null

    /**
     * Created elsewhere. It is counted down when the popup form closes, when a redirecting custom
     * action runs, and in onCleared, so anything waiting on it resumes in each of those cases.
     */
    internal var latch: CountDownLatch? = null
    internal val polylineMockup: MutableLiveData<GeoPolyline> = MutableLiveData()
    internal val progressShadow: MutableLiveData<Boolean> = MutableLiveData()
    internal val drawingButtonsVisible = MutableLiveData<Boolean>()

    internal val pointDrawing: MutableLiveData<Boolean> = MutableLiveData()
    internal val lineDrawing: MutableLiveData<Boolean> = MutableLiveData()
    internal val trashEnabled: MutableLiveData<Boolean> = MutableLiveData()

    internal val contextMenuAvailable: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * The four snapping fields work together: visibility needs map-draw mode plus the config flag,
     * and the effective enabled state needs visibility plus the user's toggle
     * (snappingButtonEnabled).
     */
    private val snapToPointsEnabled = MutableLiveData<Boolean>(true)
    private val snappingButtonVisible = MutableLiveData<Boolean>(false)
    private var snappingButtonEnabled: Boolean = true
    private var snappingConfigEnabled: Boolean = true

    /**
     * The level used by the second press of the location button; it starts at DEFAULT_ZOOM_LEVEL
     * and is overwritten by initFirstZoom and by each onZoomToBounds.
     */
    private var defaultZoom: Double = DEFAULT_ZOOM_LEVEL
    private val zoomStateData: MutableLiveData<ZoomState> = MutableLiveData()
    /**
     * Holds the result of the last popup custom action that had a redirect target; it is cleared
     * when a form opens, when it closes and in onCleared.
     */
    internal var popupFormActionExecutionResult: CustomActionExecutionResult? = null
    internal val legend: MutableLiveData<Legend> = MutableLiveData()
    /**
     * The mutable legend tree that selection changes act on in place; the legend LiveData is
     * reassigned to it afterwards so that observers see each change.
     */
    internal var legendData: Legend = Legend(listOf())
    internal val lineAppender: LineAppender = LineAppenderImpl()
    internal val highlightedFeature: MutableLiveData<HighlightedFeature> = MutableLiveData()
    private val _popupFormState = MutableLiveData<PopupFormState>()
    internal val popupFormWrapper = PopupFormWrapperAdapter(this)

    override val isDrawingButtonsVisible: Boolean
        get() = drawingButtonsVisible.value ?: false

    override val isPointDrawing: Boolean
        get() = pointDrawing.value ?: false

    override val isLineDrawing: Boolean
        get() = lineDrawing.value ?: false

    override val isTrashEnabled: Boolean
        get() = trashEnabled.value ?: false

    override val isProgressShadowShowing: Boolean
        get() = progressShadow.value ?: false

    override val isZoomButtonsVisible: Boolean
        get() = configProvider.getBool("settingZoomButtonsOnMap")

    /**
     * In map-draw mode the context menu is offered only while nothing is highlighted; outside
     * map-draw mode it is always offered.
     */
    override val canShowContextMenu: Boolean
        get() = !geoJsonData.isMapDraw || geoJsonData.highlightedFeatureId.isEmpty()

    /**
     * Feature selection is blocked while either drawing mode is active, so map taps go to
     * onMapTapped and become new geometry.
     */
    override val canSelectFeature: Boolean
        get() = !isPointDrawing && !isLineDrawing

    /**
     * Before any zoom state is set, the location button behaves as if set to zoom to the user's
     * position.
     */
    override val zoomState: ZoomState
        get() = zoomStateData.value ?: ZoomState.ZOOM_TO_USER_POSITION

    override val popupFormState: PopupFormState
        get() = _popupFormState.value ?: PopupFormState.Closed

    /**
     * Opened states are always posted, even when equal, but Closed is posted only when the current
     * value is not already Closed, so repeated closes do not notify observers again. For example,
     * the first Closed is posted because the initial value is null.
     */
    private fun setPopupFormState(value: PopupFormState) {
        if (_popupFormState.value != value || value != PopupFormState.Closed) {
            _popupFormState.postValue(value)
        }
    }

    override fun observeProgressShadow(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        progressShadow.observe(owner) { onChanged(it) }
    }

    override fun observeViewState(owner: LifecycleOwner, onChanged: (GeoJsonViewEvent) -> Unit) {
        // Свойство viewEvent уже имеет тип SingleLiveEvent, и его можно использовать напрямую.
        viewEvent.observe(owner) { onChanged(it) }
    }

    override fun observeGeoJson(owner: LifecycleOwner, onChanged: (GeoJson) -> Unit) {
        geoJson.observe(owner) { onChanged(it) }
    }

    override fun observePolylineMockup(owner: LifecycleOwner, onChanged: (GeoPolyline) -> Unit) {
        polylineMockup.observe(owner) { onChanged(it) }
    }

    override fun observeLegend(owner: LifecycleOwner, onChanged: (Legend) -> Unit) {
        legend.observe(owner) { onChanged(it) }
    }

    override fun observeDrawingButtons(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        drawingButtonsVisible.observe(owner) { onChanged(it) }
    }

    override fun observePointDrawing(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        pointDrawing.observe(owner) { onChanged(it) }
    }

    override fun observeLineDrawing(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        lineDrawing.observe(owner) { onChanged(it) }
    }

    override fun observeTrashState(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        trashEnabled.observe(owner) { onChanged(it) }
    }

    override fun observeContextMenuState(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        contextMenuAvailable.observe(owner) { onChanged(it) }
    }

    override fun observeZoomState(owner: LifecycleOwner, onChanged: (ZoomState) -> Unit) {
        zoomStateData.observe(owner) { onChanged(it) }
    }

    override fun observeHighlightedFeature(owner: LifecycleOwner, onChanged: (HighlightedFeature) -> Unit) {
        highlightedFeature.observe(owner) { onChanged(it) }
    }

    override fun observePopupForm(owner: LifecycleOwner, onChanged: (PopupFormState) -> Unit) {
        _popupFormState.observe(owner) { onChanged(it) }
    }

    override fun observeSnapToPointsEnabled(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        snapToPointsEnabled.observe(owner) { onChanged(it) }
    }

    override fun observeSnappingButtonVisible(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        snappingButtonVisible.observe(owner) { onChanged(it) }
    }

    /**
     * The title and progress indicator are set on the calling thread before loading starts in
     * viewModelScope; viewArgs is stored first so that initTitle, the sync button and
     * onRebuildCache can read it.
     */
    override fun load(viewArgs: ViewArgs) {
        this.viewArgs = viewArgs
        setTitle(l10n.getStringFor(R.string.progress_loading))
        showProgress()
        viewModelScope.launch { loadView(viewArgs) }
    }

    /**
     * Called only from handleAppearanceOptionsAndZoom here, after snappingConfigEnabled has been
     * updated from the appearance options.
     */
    private fun updateSnappingButtonVisibility() {
        // Кнопка snapping видна в режиме отрисовки и только когда функция включена в конфиге
        snappingButtonVisible.value = geoJsonData.isMapDraw && snappingConfigEnabled
    }

    /**
     * Must run after updateSnappingButtonVisibility, because it reads the visibility value that
     * the call has just set.
     */
    internal fun updateSnapToPointsEnabled() {
        // Кнопка включена только если она видна и не отключена пользователем
        snapToPointsEnabled.value = snappingButtonEnabled && (snappingButtonVisible.value ?: false)
    }

    /**
     * Builds the JS environment for this server, model, view and Android view, exposing
     * geoJsonData and the popup form wrapper to scripts, and then gives the same environment to
     * geoJsonData, the action executor and the menu creator. All of this runs on the IO
     * dispatcher.
     */
    internal suspend fun fillContext(viewArgs: ViewArgs) {
        coroutineScope {
            withContext(Dispatchers.IO) {
                val jsEnvironment =
                    jsEnvironmentBuilderCreator.create(viewArgs.server, EnvironmentTarget.UI)
                        .androidView(viewArgs.view)
                        .modelId(viewArgs.coId)
                        .viewId(viewArgs.mapViewId)
                        .uiObject(geoJsonData)
                        .popupFormWrapper(popupFormWrapper)
                        .build()

                geoJsonData.fillContext(jsEnvironment)
                featureActionsExecutor.init(jsEnvironment, viewArgs, this@GeoJsonViewViewModelImpl)
                featureContextMenuCreator.init(jsEnvironment, viewArgs)
            }
        }
    }

    /**
     * A StatusException is only logged, leaving currentView unchanged (null on first load); other
     * exceptions are not caught here.
     */
    internal suspend fun initView(server: String, coId: Int, viewId: Int) {
        withContext(Dispatchers.IO) {
            try {
                currentView = viewsProvider.getResource(server, coId, viewId)
            } catch (err: StatusException) {
                logger.toError("${TAG}.loadView error: ${err.message}")
            }
        }
    }

    /**
     * The subtitle is shown only when viewArgs is set and the repository has a sync time for this
     * view or embedded record; otherwise the function returns after setting the title.
     */
    internal suspend fun initTitle() {
        val title = currentView?.name ?: l10n.getStringFor(R.string.map)
        setTitle(title)
        if (viewArgs == null) return
        val time = mapViewCacheRepository.getCacheSyncTime(
            viewArgs!!.server,
            viewArgs!!.coId,
            viewArgs!!.mapViewId,
            viewArgs!!.embeddedRecordId,
            viewArgs!!.embeddedCoId
        ) ?: return
        showLastSyncTime(time)
    }

    /**
     * The subtitle is "Last sync:" followed by a date formatted relative to the device's current
     * real time. Its button forces a sync by emitting ForceSync, clearing the drawing state and
     * calling load again with the same arguments.
     */
    private fun showLastSyncTime(time: Long) {
        val title = l10n.getStringFor(R.string.last_sync)
        val subtitle = Converter.toSubtitleDate(l10n, time, deviceService.getCurrentRealDate().time)
        setSubtitle(
            SubtitleData("$title:\n$subtitle", R.drawable.ic_sync_white_24dp) {
                // Логика кнопки синхронизации
                viewArgs?.let { args ->
                    viewEvent.value = GeoJsonViewEvent.ForceSync
                    resetControls()
                    load(args)
                }
            }
        )
    }

    /**
     * Drops any half-drawn line, turns off both drawing modes and clears the highlight, so a
     * reload does not start in the middle of an edit.
     */
    private fun resetControls() {
        lineAppender.reset()
        polylineMockup.value = GeoPolylineNull
        lineDrawing.value = false
        pointDrawing.value = false
        trashEnabled.value = false
        geoJsonData.clearHighlighted()
        contextMenuAvailable.value = false
    }

    /**
     * The cache returns a pair of JSON text and an expired flag. Errors map to specific toasts,
     * and an empty result shows a warning and stops. Expired data is still loaded after a toast,
     * but anything larger than GEO_JSON_MAX_SIZE_MB is rejected; for example, a 31 MB string stops
     * here and a 30 MB one goes through.
     */
    internal suspend fun loadGeoJson(viewArgs: ViewArgs) {
        val lceCache: LCE<Pair<String, Boolean>> = getCachedGeoJson(viewArgs)
        if (lceCache is LCE.Error) {
            when (lceCache.type) {
                ErrorType.NOT_READY -> toastProvider.showError(R.string.cache_data_not_ready)
                ErrorType.EXPIRED -> toastProvider.showError(R.string.cache_data_is_expired)
                ErrorType.NO_CONNECTION -> toastProvider.showError(R.string.cache_data_not_found)
                else -> toastProvider.showError(lceCache.message)
            }
            return
        } else if (lceCache is LCE.Empty) {
            toastProvider.showWarning(l10n.getStringFor(R.string.co_warning_empty_group))
            return
        }
        // A guard for any LCE state other than Error, Empty or Success, such as a loading state,
        // which is dropped without a message.
        if (lceCache !is LCE.Success) return

        val joo = lceCache.data
        if (joo.second) toastProvider.showError(R.string.cache_data_is_expired)
        val size = StringUtils.sizeInMb(joo.first)
        logger.toDebug("Try load geo json with size $size Mb")
        if (size > GEO_JSON_MAX_SIZE_MB) {
            toastProvider.showError(R.string.cache_data_is_large_to_load)
            return
        }

        withContext(Dispatchers.IO) {
            initGeoJsonData(lceCache, viewArgs)
        }
    }

    /**
     * Returns null unless both the instance and its fields are given; otherwise it wraps them,
     * together with the model looked up by the instance's coID, for the JS layer.
     */
    internal fun getRecordWrapper(
        server: String,
        instance: CustomInstance?,
        instanceFields: List<CField>?,
    ): JSCustomRecordWrapper? {
        if (instance == null || instanceFields == null) return null

        val co = coProvider.getCustomBy(instance.coID, server)
        val instanceWrapper = JSCustomInstanceWrapper(server, co, instanceFields, instance)

        return JSCustomRecordWrapper(instanceWrapper, server)
    }

    /**
     * A positive embeddedRecordId selects the cache for one embedded record; zero or a negative
     * value selects the cache for the whole view.
     */
    private suspend fun getCachedGeoJson(viewArgs: ViewArgs) = withContext(Dispatchers.IO) {
        if (viewArgs.embeddedRecordId > 0)
            mapViewCacheRepository.getCacheByRecord(
                viewArgs.server,
                viewArgs.coId,
                viewArgs.mapViewId,
                viewArgs.embeddedRecordId,
                viewArgs.embeddedCoId,
            )
        else
            mapViewCacheRepository.getCache(viewArgs.server, viewArgs.coId, viewArgs.mapViewId)
    }

    override fun openPopupForm(customInstance: CustomInstance) {
        openPopupForm(customInstance.coID, customInstance.id, customInstance)
    }

    override fun openPopupForm(ids: RecordIdsPair) {
        openPopupForm(ids.modelId, ids.id)
    }

    /**
     * When the selected record has coordinates, the map first centres on it without changing the
     * zoom, then the form opens in its non-full (panel) state. Any earlier action result is
     * cleared so that it cannot be mistaken for this form's result.
     */
    private fun openPopupForm(modelId: Int, id: Int, instance: CustomInstance? = null) {
        viewModelScope.launch {
            geoJsonData.selectedRecordCoordinates
                ?.let { viewEvent.value = GeoJsonViewEvent.ZoomTo(it.latitude, it.longitude, null, null, null) }
            popupFormActionExecutionResult = null
            setPopupFormState(PopupFormState.Opened(modelId, id, false, instance))
        }
    }

    override fun closePopupForm() {
        viewModelScope.launch {
            setPopupFormState(PopupFormState.Closed)
        }
    }

    /**
     * Launches on Dispatchers.Main because LiveData.value may only be set on the main thread,
     * which lets callbacks on other threads call this.
     */
    override fun showProgressShadow() {
        viewModelScope.launch(Dispatchers.Main) {
            progressShadow.value = true
        }
    }

    override fun hideProgressShadow() {
        viewModelScope.launch(Dispatchers.Main) {
            progressShadow.value = false
        }
    }

    /**
     * If the view has no appearance options, the feature collection's own options are used. If
     * both exist, the appearance options are changed in place by mergeWith, so the feature
     * collection's values win for the merged fields.
     */
    internal suspend fun getOptions(): AppearanceOptions? {
        val appearanceOptions = getAppearanceOptions()
        val fcOptions = geoJsonData.geoJsonObj.options

        var options = appearanceOptions
        if (appearanceOptions == null) options = fcOptions
        else fcOptions?.let { appearanceOptions.mergeWith(it) }

        return options
    }

    /**
     * Returns null when there is no current view, no appearance record, or only blank option text;
     * otherwise the text is parsed by AppearanceOptionsParser.
     */
    private suspend fun getAppearanceOptions(): AppearanceOptions? {
        val appearance = currentView?.let {
            modelResourcesRepository.getAppearanceByView(it.id, it.coID, it.server)
        }
        if (appearance != null && appearance.options.isNotBlank()) {
            return appearanceOptionsParser.parse(appearance.options)
        }

        return null
    }

    /**
     * Copies only these ten fields; any other field, such as snapping, keeps the appearance
     * options' value.
     */
    private fun AppearanceOptions.mergeWith(options: AppearanceOptions) {
        legendShow = options.legendShow
        cluster = options.cluster
        showLocation = options.showLocation
        zoomToPoint = options.zoomToPoint
        latitude = options.latitude
        longitude = options.longitude
        freeze = options.freeze
        zoom = options.zoom
        minZoom = options.minZoom
        maxZoom = options.maxZoom
    }

    /**
     * Snapping is updated before the zoom logic so that the button state matches the new options.
     * The location button is active only when showLocation is set and the map is not frozen; a
     * frozen map also gets a FreezeMapView event after the first zoom has been requested.
     */
    internal fun handleAppearanceOptionsAndZoom(options: AppearanceOptions) {
        // Обновляем видимость кнопки snapping на основе конфига
        snappingConfigEnabled = options.snapping
        updateSnappingButtonVisibility()
        updateSnapToPointsEnabled()

        with(options) {
            zoomStateData.value = when {
                showLocation && !freeze -> ZoomState.ZOOM_TO_USER_POSITION
                else -> ZoomState.DISABLED
            }
            initFirstZoom(this)
            if (freeze) viewEvent.value = GeoJsonViewEvent.FreezeMapView
        }
    }

    /**
     * Chooses the first camera move. With zoomToPoint and both coordinates set, a null zoom fits
     * bounds around that point, and a set zoom centres there at that level; for example, (55.0,
     * 37.0, 12) gives ZoomTo(55.0, 37.0, 12.0, min, max) and defaultZoom 12.0. In every other case
     * the map fits the whole GeoJSON within minZoom and maxZoom.
     */
    private fun initFirstZoom(options: AppearanceOptions) {
        if (options.zoomToPoint) {
            // With zoomToPoint but no zoom, defaultZoom becomes 0.0 until a later onZoomToBounds
            // overwrites it.
            defaultZoom = options.zoom?.toDouble() ?: 0.0
            val lat = options.latitude
            val lon = options.longitude
            if (lat != null && lon != null) {
                when (options.zoom) {
                    null -> {
                        val increased = geoJsonData.getBoundsWithCenter(lat, lon)
                        viewEvent.value = GeoJsonViewEvent.ZoomToBounds(
                            increased.latNorth,
                            increased.latSouth,
                            increased.lonEast,
                            increased.lonWest,
                            options.minZoom.toDouble(),
                            options.maxZoom.toDouble(),
                        )
                    }

                    else -> {
                        viewEvent.value = GeoJsonViewEvent.ZoomTo(
                            options.latitude,
                            options.longitude,
                            options.zoom?.toDouble(),
                            options.minZoom.toDouble(),
                            options.maxZoom.toDouble(),
                        )
                    }
                }
                return
            }
        }

        viewEvent.value = GeoJsonViewEvent.ZoomToGeoJsonBounds(
            options.minZoom.toDouble(),
            options.maxZoom.toDouble(),
        )
    }

    /**
     * The button alternates between two moves: from ZOOM_TO_USER_POSITION it goes to the user at
     * USER_LOCATION_ZOOM and then arms the default level. From any other state, DISABLED included,
     * it zooms to defaultZoom and then arms the user position.
     */
    override fun zoomToLocation() {
        viewModelScope.launch {
            when (zoomState) {
                ZoomState.ZOOM_TO_USER_POSITION -> {
                    zoomToUserLocation()
                    zoomStateData.value = ZoomState.ZOOM_TO_DEFAULT_LEVEL
                }

                else -> {
                    zoomToDefaultLevel()
                    zoomStateData.value = ZoomState.ZOOM_TO_USER_POSITION
                }
            }
        }
    }

    /**
     * The position is read on the IO dispatcher; an empty position only logs, so no zoom event is
     * emitted, although zoomToLocation still moves the state on.
     */
    private suspend fun zoomToUserLocation() {
        val position = withContext(Dispatchers.IO) {
            positionsRepository.getActualPosition()
        }
        if (position.isEmpty()) {
            logger.toDebug("$TAG.zoomToLocation position is empty")
            return
        }

        viewEvent.value = GeoJsonViewEvent.ZoomTo(
            position.latitude,
            position.longitude,
            USER_LOCATION_ZOOM,
            null,
            null,
        )
    }

    /**
     * Null coordinates ask the map to keep its current centre and change only the zoom.
     */
    private fun zoomToDefaultLevel() {
        viewEvent.value = GeoJsonViewEvent.ZoomTo(null, null, defaultZoom, null, null)
    }

    /**
     * The two modes exclude each other: enabling point drawing turns off line drawing, and the
     * legend section and group that receive new points are marked visible.
     */
    override fun togglePoint(enabled: Boolean) {
        viewModelScope.launch {
            pointDrawing.value = enabled
            if (enabled) {
                lineDrawing.value = false
                val (sectionId, groupId) = geoJsonData.pointDrawingGroup
                showLegendGroup(sectionId, groupId)
            }
        }
    }

    /**
     * Turning line drawing off commits the line: with at least MIN_LINE_POINTS points it is added
     * as a feature, and in every case the draft and its preview are cleared. Turning line drawing
     * on returns early and keeps any draft points.
     */
    override fun toggleLine(enabled: Boolean) {
        viewModelScope.launch {
            lineDrawing.value = enabled
            if (enabled) {
                pointDrawing.value = false
                val (sectionId, groupId) = geoJsonData.lineDrawingGroup
                showLegendGroup(sectionId, groupId)
                return@launch
            }

            if (lineAppender.points.size >= MIN_LINE_POINTS) addLine(lineAppender.polyline)
            lineAppender.reset()
            polylineMockup.value = GeoPolylineNull
        }
    }

    override fun toggleSnapping(enabled: Boolean) {
        snappingButtonEnabled = enabled
        updateSnapToPointsEnabled()
    }

    /**
     * Marks both the section and the group as selected, so a newly drawn feature's group is not
     * hidden; ids that are not found are ignored.
     */
    internal fun showLegendGroup(sectionId: String, groupId: String) {
        legendData.find(sectionId)?.selected = true
        legendData.find(groupId)?.selected = true
        legend.value = legendData
    }

    /**
     * The action is set to NEW before the line is added and the map-draw action runs, and
     * executeMapDrawAction resets it to SELECT. The legend is parsed again because the new feature
     * may add legend entries.
     */
    internal suspend fun addLine(polyline: GeoPolyline) {
        progressShadow.value = true
        setAction(MapDrawAction.NEW)
        withContext(Dispatchers.IO) {
            geoJsonData.addLine(polyline.id, polyline.points)
            legendData = legendParser.parse(geoJsonData.geoJsonObj)
        }
        geoJson.value = geoJsonData
        legend.value = legendData
        executeMapDrawAction()
        progressShadow.value = false
    }

    /**
     * The action is reset to SELECT only after the executor returns, so the executor sees the NEW
     * or DELETE action that the caller set.
     */
    internal suspend fun executeMapDrawAction() {
        withContext(Dispatchers.IO) {
            featureActionsExecutor.executeMapDrawAction()
            setAction(MapDrawAction.SELECT)
        }
    }

    
    /**
     * Unknown ids are ignored. Unchecking first ends a drawing mode that targets this item, so a
     * user cannot keep drawing into a hidden group.
     */
    override fun toggleLegendItem(legendId: String, isChecked: Boolean) {
        viewModelScope.launch {
            val item = legendData.find(legendId) ?: return@launch
            if (!isChecked) disableDrawing(legendId)
            setSelected(item, isChecked)
            legend.value = legendData
            geoJson.value = geoJsonData
        }
    }

    /**
     * Only the active mode is checked, and only the ids of its target section and group end it;
     * hiding any other item leaves drawing on.
     */
    internal fun disableDrawing(id: String) {
        when {
            isPointDrawing -> {
                val (childId, groupId) = geoJsonData.pointDrawingGroup
                if (id == childId || id == groupId) pointDrawing.value = false
            }

            isLineDrawing -> {
                val (childId, groupId) = geoJsonData.lineDrawingGroup
                if (id == childId || id == groupId) lineDrawing.value = false
            }
        }
    }

    /**
     * The legend tree is updated first, then the map visibility. If the highlighted feature is
     * among the hidden ones, the highlight, trash and menu states are cleared on the main thread
     * because they are LiveData writes.
     */
    internal suspend fun setSelected(legendItem: LegendItem, selected: Boolean) {
        setLegendItemSelected(legendItem, selected)
        val ids = setGeoJsonItemsSelected(legendItem, selected)
        if (!selected && geoJsonData.highlightedFeatureId in ids)
            withContext(Dispatchers.Main) {
                // The highlighted feature has just been hidden
                geoJsonData.clearHighlighted()
                trashEnabled.value = false
                contextMenuAvailable.value = false
            }
    }

    /**
     * Recurses through LegendMultiItem children so that a section or group toggles its whole
     * subtree.
     */
    private fun setLegendItemSelected(legendItem: LegendItem, selected: Boolean) {
        legendItem.selected = selected

        if (legendItem is LegendMultiItem)
            for (item in legendItem.items) setLegendItemSelected(item, selected)
    }

    /**
     * Sorts the item and its descendants by kind, so sections, groups and single features go to
     * their own visibility calls; only the feature ids are returned, for the highlight check in
     * setSelected.
     */
    private suspend fun setGeoJsonItemsSelected(
        legendItem: LegendItem,
        selected: Boolean,
    ): List<String> {
        val legendChildren = legendItem.findChildren()

        val sectionIds = mutableListOf<String>()
        val groupIds = mutableListOf<String>()
        val featureIds = mutableListOf<String>()

        for (item in legendChildren) {
            when (item) {
                is LegendSection -> sectionIds.add(item.id)
                is LegendGroup -> groupIds.add(item.id)
                is LegendItemSimple -> featureIds.add(item.id)
            }
        }

        geoJsonData.setSectionsVisibility(sectionIds, selected)
        geoJsonData.setGroupsVisibility(groupIds, selected)
        geoJsonData.setFeaturesVisibility(featureIds, selected)
        return featureIds
    }

    /**
     * Runs when the map has taken the layer: the legend is built from the loaded object, the
     * drawing buttons appear only in map-draw mode, and the appearance options then drive snapping
     * and the first zoom.
     */
    override fun onGeoJsonAdded() {
        viewModelScope.launch {
            legendData = legendParser.parse(geoJsonData.geoJsonObj)
            // The GeoJSON was just added to the map: publishing it again would add it again, endlessly.
            legend.value = legendData
            drawingButtonsVisible.value = geoJsonData.isMapDraw
            getOptions()?.let { handleAppearanceOptionsAndZoom(it) }
        }
    }

    /**
     * Taps outside the drawing modes do nothing here.
     */
    override fun onMapTapped(latitude: Double, longitude: Double) {
        when {
            isPointDrawing -> addPoint(latitude, longitude)
            isLineDrawing -> appendLine(latitude, longitude)
        }
    }

    /**
     * Follows the same order as addLine: action NEW, mutation and legend parse on IO, publish, run
     * the map-draw action, and hide the progress shadow.
     */
    internal fun addPoint(latitude: Double, longitude: Double) {
        launch {
            progressShadow.value = true
            setAction(MapDrawAction.NEW)
            withContext(Dispatchers.IO) {
                geoJsonData.addPoint(latitude, longitude)
                legendData = legendParser.parse(geoJsonData.geoJsonObj)
            }
            geoJson.value = geoJsonData
            legend.value = legendData
            executeMapDrawAction()
            progressShadow.value = false
        }
    }

    /**
     * A tap on the last vertex ends the line instead of adding a duplicate point; any other tap
     * extends the draft and updates the preview polyline.
     */
    private fun appendLine(latitude: Double, longitude: Double) {
        val finished = isLastLinePoint(latitude, longitude)
        if (finished) {
            finishLine()
            return
        }

        viewModelScope.launch {
            lineAppender.append(latitude, longitude)
            polylineMockup.value = lineAppender.polyline
        }
    }

    /**
     * Compares each axis with a tolerance of 1e-6 degrees. For example, a last point (55.0, 37.0)
     * and a tap at (55.0000005, 37.0000008) differ by 5e-7 and 8e-7, so this counts as the same
     * point. With no points yet, it returns false.
     */
    private fun isLastLinePoint(latitude: Double, longitude: Double): Boolean {
        val last = lineAppender.points.lastOrNull() ?: return false
        val latDiff = abs(last.latitude - latitude)
        val lonDiff = abs(last.longitude - longitude)
        return latDiff <= POINT_TOLERANCE_DEGREES && lonDiff <= POINT_TOLERANCE_DEGREES
    }

    /**
     * With only one point, a repeated tap on it is ignored: the line neither finishes nor gets a
     * duplicate point.
     */
    private fun finishLine() {
        if (lineAppender.points.size < MIN_LINE_POINTS) return
        toggleLine(false)
    }

    /**
     * Scrolling moves a used location toggle back to zoom-to-user, so the next press recentres on
     * the user; a disabled toggle stays disabled.
     */
    override fun onMapScroll(x: Int, y: Int) {
        if (zoomState == ZoomState.DISABLED) return
        zoomStateData.value = ZoomState.ZOOM_TO_USER_POSITION
    }

    override fun onMapZoom(zoomLevel: Double) {
        // Do nothing
    }

    /**
     * Stores the level that the bounds fit produced as the level for zoomToDefaultLevel, and hides
     * the progress shadow that was shown while loading.
     */
    override fun onZoomToBounds(zoomLevel: Double) {
        defaultZoom = zoomLevel
        viewModelScope.launch {
            progressShadow.value = false
        }
    }

    /**
     * Setting full changes the current Opened object in place without posting a new value, so
     * observers are not notified of this change.
     */
    override fun onPopupFormStateChanged(stateOrdinal: Int) {
        // 3 – full size, 4 – panel, 5 – closing
        when (stateOrdinal) {
            3 -> {
                (popupFormState as? PopupFormState.Opened)?.full = true
            }
            4 -> {
                (popupFormState as? PopupFormState.Opened)?.full = false
            }
            // Closing clears any stored action result and releases the latch, so a waiter sees a
            // closed form with no redirect.
            5 -> {
                popupFormActionExecutionResult = null
                latch?.countDown()
                setPopupFormState(PopupFormState.Closed)
            }
        }
    }

    /**
     * Results without a redirect target (null or NONE) are ignored and the form stays open. The
     * result is stored before the latch is released, so the waiter can read it.
     */
    override fun onPopupFormCustomActionExecuted(result: CustomActionExecutionResult) {
        if (!hasRedirect(result)) return
        popupFormActionExecutionResult = result
        latch?.countDown()
        closePopupForm()
    }

    private fun hasRedirect(cacheResult: CustomActionExecutionResult): Boolean {
        return cacheResult.target != null && cacheResult.target !== CustomActionResultTarget.NONE
    }

    /**
     * In map-draw mode, a feature that allows the map-draw action is only highlighted for editing;
     * otherwise the feature actions run for the selected record's model and id pair, on the IO
     * dispatcher.
     */
    override fun onFeatureSelected(featureId: String, latitude: Double, longitude: Double) {
        viewModelScope.launch {
            logger.toInfo("$TAG On feature '$featureId' selected ($latitude, $longitude)")

            geoJsonData.setSelected(featureId, latitude, longitude)
            setAction(MapDrawAction.SELECT)

            if (geoJsonData.isMapDraw && geoJsonData.canExecuteMapDrawAction(featureId)) {
                geoJsonData.setHighlighted(featureId)
                return@launch
            }

            executeFeatureActions(geoJsonData.selectedRecordPairIds)
        }
    }

    private suspend fun executeFeatureActions(pair: RecordIdsPair?) {
        withContext(Dispatchers.IO) { featureActionsExecutor.execute(pair) }
    }

    /**
     * Clears both selection and highlight and disables the trash and menu buttons.
     */
    override fun onFeatureDeselected() {
        geoJsonData.clearSelected()
        geoJsonData.clearHighlighted()
        trashEnabled.value = false
        contextMenuAvailable.value = false
    }

    override fun onFeatureLongPress(featureId: String, latitude: Double, longitude: Double) {
        viewModelScope.launch {
            logger.toInfo("$TAG On Feature '$featureId' Long Press ($latitude, $longitude)")
            geoJsonData.setSelected(featureId, latitude, longitude)
            showContextMenu()
        }
    }

    /**
     * A vertex tap moves the highlight to that line point and turns off trash.
     */
    override fun onLineVertexSelected(latitude: Double, longitude: Double) {
        viewModelScope.launch {
            geoJsonData.setHighlightedLinePoint(latitude, longitude)
            trashEnabled.value = false
        }
    }

    /**
     * Menu items are built on IO from the current selection; an empty list only logs, so no menu
     * event is emitted.
     */
    private suspend fun showContextMenu() {
        val items =
            withContext(Dispatchers.IO) { featureContextMenuCreator.create() }
        if (items.isEmpty()) {
            logger.toDebug("$TAG.showContextMenu() items is empty")
            return
        }

        viewEvent.value = GeoJsonViewEvent.ShowFeatureContextMenu(items)
    }

    override fun selectContextMenuItem(id: Int) {
        viewModelScope.launch {
            runSelectContextMenuItem(id)
        }
    }

    /**
     * Writes the edited coordinates on IO, publishes them and runs the map-draw action, which ends
     * with the action set to SELECT; unlike addPoint, it does not set an action first.
     */
    override fun onUpdate(id: String, points: List<GeoPoint>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { geoJsonData.updatePoints(id, points) }
            geoJson.value = geoJsonData
            executeMapDrawAction()
        }
    }

    /**
     * The action is set to DELETE before removal so that the map-draw action run afterwards sees
     * it. Trash and menu are disabled because the highlighted feature is gone.
     */
    override fun deleteSelectedFeature() {
        launch {
            progressShadow.value = true
            setAction(MapDrawAction.DELETE)
            withContext(Dispatchers.IO) {
                geoJsonData.removeSelected()
                legendData = legendParser.parse(geoJsonData.geoJsonObj)
            }
            trashEnabled.value = false
            contextMenuAvailable.value = false
            geoJson.value = geoJsonData
            legend.value = legendData
            executeMapDrawAction()
            progressShadow.value = false
        }
    }

    override fun contextMenuForSelectedFeature() {
        viewModelScope.launch {
            logger.toInfo("$TAG On context menu call")
            showContextMenu()
        }
    }

    override fun zoomToBounds(
        latNorth: Double,
        latSouth: Double,
        lonEast: Double,
        lonWest: Double,
    ) {
        // latSouth - низ, Широта юга latNorth - верх, Широта севера
        viewEvent.value =
            GeoJsonViewEvent.ZoomToBounds(latNorth, latSouth, lonEast, lonWest, null, null)
    }

    /**
     * Changes reported while the overlay is in the BUILDING_OVERLAY state are not published.
     */
    override fun onChanged() {
        if (geoJsonData.state == OverlayState.BUILDING_OVERLAY) return

        viewModelScope.launch {
            geoJson.value = geoJsonData
        }
    }

    /**
     * Reads the current cache again and swaps its "features" array for the given one; a null array
     * is written as a JSON null by Gson. The JSON is then saved back to the record cache or the
     * view cache, using the same embeddedRecordId rule as getCachedGeoJson. Unreadable, non-object
     * or failed results stop without writing.
     */
    override fun onRebuildCache(features: JsonArray?) {
        if (viewArgs == null) return
        viewModelScope.launch(Dispatchers.IO) {
            val joo = if (viewArgs!!.embeddedRecordId > 0)
                mapViewCacheRepository.getCacheByRecord(
                    viewArgs!!.server,
                    viewArgs!!.coId,
                    viewArgs!!.mapViewId,
                    viewArgs!!.embeddedRecordId,
                    viewArgs!!.embeddedCoId,
                )
            else
                mapViewCacheRepository.getCache(viewArgs!!.server, viewArgs!!.coId, viewArgs!!.mapViewId)

            if (joo !is LCE.Success) return@launch
            val geoJsonElement = JsonParser().parse(joo.data.first)
            val geoJson = geoJsonElement as? JsonObject ?: return@launch
            geoJson.remove("features")
            geoJson.add("features", features)

            val jsonString = Converter.toJSON(geoJson, false, true) ?: return@launch
            if (viewArgs!!.embeddedRecordId > 0)
                mapViewCacheRepository.updateCacheByRecord(
                    viewArgs!!.server,
                    viewArgs!!.mapViewId,
                    viewArgs!!.embeddedRecordId,
                    viewArgs!!.embeddedCoId,
                    jsonString,
                )
            else
                mapViewCacheRepository.updateCache(viewArgs!!.server, viewArgs!!.mapViewId, jsonString)
        }
    }

    /**
     * The trash and menu buttons follow the highlight; an unhighlight publishes an empty
     * HighlightedFeature.
     */
    override fun onFeatureHighlighted(featureId: String, highlighted: Boolean) {
        viewModelScope.launch {
            trashEnabled.value = highlighted
            contextMenuAvailable.value = highlighted
            highlightedFeature.value = if (highlighted) HighlightedFeature(featureId) else HighlightedFeature()
        }
    }

    /**
     * Passes the action's description string to geoJsonData; executeMapDrawAction always leaves it
     * at SELECT.
     */
    internal fun setAction(value: MapDrawAction) {
        geoJsonData.setAction(value.description)
    }

    /**
     * Child coroutines are cancelled first, then the latch is released so that no waiter stays
     * blocked, then references are dropped and each collaborator is released.
     */
    override fun onCleared() {
        super.onCleared()
        viewModelScope.coroutineContext.cancelChildren()
        latch?.countDown()
        latch = null

        viewArgs = null
        currentView = null
        popupFormActionExecutionResult = null

        geoJsonData.release()
        featureContextMenuCreator.release()
        featureActionsExecutor.release()
        lineAppender.reset()
    }

    companion object {
        /**
         * Compared with StringUtils.sizeInMb of the cached JSON text; larger data is not loaded.
         */
        private const val GEO_JSON_MAX_SIZE_MB: Int = 30
        private const val USER_LOCATION_ZOOM: Double = 16.0
        private const val DEFAULT_ZOOM_LEVEL: Double = 10.0
        /**
         * The maximum per-axis gap, in degrees, for a tap to count as the last line vertex.
         */
        private const val POINT_TOLERANCE_DEGREES: Double = 1e-6
        /**
         * Fewest points a drawn line needs before finishing it or committing it in toggleLine adds
         * it as a feature.
         */
        private const val MIN_LINE_POINTS: Int = 2
        private const val BOUNDS_SCALE_FACTOR: Float = 1.2f
    }
}
