/*
 * Hosts an osmdroid map with drawing toggles, a legend panel and a bottom-sheet popup form, and
 * forwards every user action to one GeoJsonViewUIListener. The host pushes state back through the
 * public setters. addGeoJson swaps in a single SelectableFolderOverlay on each call, leaving only
 * the MapEventsOverlay in place. initGeoJson creates the SnapToPointManager, so it must run before
 * addGeoJson for snapping to be wired into the drawn features. The host also forwards onResume and
 * onPause to the map and calls onDestroy to drop listeners, overlays and the UI listener.
 */
package com.lanberix.streamline.ui.fragments.geojsonview

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ToggleButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.provider.MapCacheProviderImpl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.fragments.geojsonview.logic.Legend
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.EditableMarkerWrapper
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.EditablePolylineWrapper
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.FolderZOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.OverlayFactory
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.PolylineMockup
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable.OnFeatureSelectListener
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable.SelectableFolderOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.snap.SnapToPointManager
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.StylerUtils
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJson
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoPolyline
import com.lanberix.streamline.ui.fragments.geojsonview.vm.PopupFormState
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ShiftDirection
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ZoomState
import org.osmdroid.api.IGeoPoint
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.TileSystem
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Overlay

/**
 * Every constructor ends in init(), so all lateinit views are assigned before any public method
 * can run. Property initializers such as mapListener and mapEventsReceiver run before the
 * constructor bodies, so init can already use them.
 */
class GeoJsonViewUI : CoordinatorLayout {
    companion object {
        /**
         * The bottom sheet peeks at half the measured view height, e.g. a 1600 px view gives an
         * 800 px peek.
         */
        private const val PEEK_HEIGHT_RATIO = 2

        /**
         * onMapZoom fires 500 ms after the last zoom event; the 100 ms tick does nothing because
         * onTick is empty.
         */
        private const val ZOOM_DELAY_MS = 500L
        private const val ZOOM_TICK_MS = 100L

        /**
         * Fitted bounds are enlarged by this factor first, so a box 1 km wide is fitted as about
         * 1.2 km and edge features are not flush with the screen border.
         */
        private const val BOUNDS_SCALE_FACTOR = 1.2f
        /**
         * A map shift moves the center by a quarter of the view height, e.g. 300 px on a 1200 px
         * view.
         */
        private const val MAP_SHIFT_FACTOR = 4
    }

    private lateinit var mapView: MapView
    private lateinit var fabLocation: FloatingActionButton
    private lateinit var btnLegend: ToggleButton
    private lateinit var btnPoint: ToggleButton
    private lateinit var btnLine: ToggleButton
    private lateinit var btnSnapping: ToggleButton
    private lateinit var btnTrash: ImageButton
    private lateinit var btnContext: ImageButton
    private lateinit var progressShadow: View
    private lateinit var legendContainer: View
    private lateinit var legendView: NavigationView
    private lateinit var legendFiller: LegendFiller
    private lateinit var popupFormContainer: FrameLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    /**
     * Stays null until initGeoJson runs; every use is null-checked, so before then taps pass
     * through unsnapped.
     */
    private var snapToPointManager: SnapToPointManager? = null

    /**
     * Sole receiver of UI events; while null (before setUIListener or after onDestroy) events are
     * dropped.
     */
    private var uiListener: GeoJsonViewUIListener? = null

    private val logger: Logger = LoggerFactory.getLogger(GeoJsonViewUI::class.java)

    /**
     * initBottomSheet looks up the bottom-sheet container by this same id.
     */
    val popupFormContainerId: Int get() =  R.id.popup_form_container
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * The layout must be inflated before any findViewById, and the legend filler needs
     * legendView's menu, so these steps keep this order.
     */
    private fun init() {
        inflate(context, R.layout.fragment_geojson_view, this)
        progressShadow = findViewById(R.id.progress_shadow)

        initMapView()
        initDrawingControls()
        fabLocation = findViewById(R.id.fab_location)
        fabLocation.setOnClickListener {
            uiListener?.onFabLocationClick()
        }

        btnLegend = findViewById(R.id.btn_legend)
        btnLegend.setOnClickListener {
            uiListener?.onBtnLegendClick(btnLegend.isChecked)
        }

        legendContainer = findViewById(R.id.legend_container)
        legendView = findViewById(R.id.legend_menu)

        // The lambda reads uiListener when it fires, so a listener set after construction still
        // receives legend check changes.
        legendFiller = LegendFillerImpl(context, legendView.menu) { sectionId, isChecked ->
            uiListener?.onLegendItemCheckedChanged(sectionId, isChecked)
        }

        initBottomSheet()
    }

    private fun initMapView() {
        // The tile source and the initial zoom limits come from the injected cache provider.
        val mapCacheProvider = DependencyInjector.getInstance(MapCacheProviderImpl::class.java)

        mapView = findViewById(R.id.map)

        mapView.setTileSource(mapCacheProvider.getTileSource())
        mapView.setMinZoomLevel(mapCacheProvider.getMinZoomLevel().toDouble())
        mapView.setMaxZoomLevel(mapCacheProvider.getMaxZoomLevel().toDouble())

        // Vertical repetition is off and scrolling is limited to the tile system's latitude range
        // with no extra pixel margin, so the map cannot be dragged past the top or bottom of the
        // world.
        mapView.setVerticalMapRepetitionEnabled(false)

        mapView.setScrollableAreaLimitLatitude(
            MapView.getTileSystem().maxLatitude,
            MapView.getTileSystem().minLatitude,
            0
        )

        // The view height is known only after the first layout; then the minimum zoom is replaced
        // by the level at which the full latitude range exactly fills the height, overriding the
        // provider's minimum.
        mapView.addOnFirstLayoutListener { _, _, _, _, _ ->
            val tileSystem: TileSystem = MapView.getTileSystem()
            mapView.setMinZoomLevel(tileSystem.getLatitudeZoom(
                tileSystem.maxLatitude, tileSystem.minLatitude, mapView.height
            ))
        }

        val loadingBackground = StylerUtils.parseColor("#ABD3DE")

        mapView.overlayManager.tilesOverlay.loadingBackgroundColor = loadingBackground
        mapView.overlayManager.tilesOverlay.loadingLineColor = loadingBackground
        mapView.setMultiTouchControls(true)

        // The built-in zoom buttons are hidden by default; setZoomButtonsVisibility can show them
        // again.
        mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        mapView.controller.setZoom(10.0)

        mapView.addMapListener(mapListener)

        // The events overlay is the one overlay that addGeoJson never removes, so taps keep
        // reaching mapEventsReceiver.
        val events = MapEventsOverlay(mapEventsReceiver)

        mapView.overlays.add(events)
    }

    private fun initDrawingControls() {
        btnPoint = findViewById(R.id.btn_point)
        btnPoint.setOnClickListener {
            uiListener?.onBtnPointClick(btnPoint.isChecked)
        }

        btnLine = findViewById(R.id.btn_line)
        btnLine.setOnClickListener {
            uiListener?.onBtnLineClick(btnLine.isChecked)
        }

        btnSnapping = findViewById(R.id.btn_snapping)
        btnSnapping.setOnClickListener {
            uiListener?.onBtnSnappingClick(btnSnapping.isChecked)
        }

        btnTrash = findViewById(R.id.btn_trash)
        btnTrash.setOnClickListener {
            uiListener?.onBtnTrashClick()
        }

        btnContext = findViewById(R.id.btn_context)
        btnContext.setOnClickListener {
            uiListener?.onBtnContextClick()
        }
    }

    private fun initBottomSheet() {
        popupFormContainer = findViewById(popupFormContainerId)
        bottomSheetBehavior = BottomSheetBehavior.from<View>(popupFormContainer)
        // Only settled states (expanded, collapsed, hidden) are forwarded; dragging and settling
        // return early without notifying.
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                val state = when(newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> BottomSheetBehavior.STATE_EXPANDED
                    BottomSheetBehavior.STATE_COLLAPSED -> BottomSheetBehavior.STATE_COLLAPSED
                    BottomSheetBehavior.STATE_HIDDEN -> BottomSheetBehavior.STATE_HIDDEN
                    else -> return
                }

                uiListener?.onPopupFormStateChanged(state)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Padding is recomputed on every slide frame so it follows the sheet's moving top
                // edge.
                compensatePopupContainerBottomPadding()
            }
        })
    }

    fun onResume() {
        mapView.onResume()
    }

    fun onPause() {
        mapView.onPause()
    }

    /**
     * Drops the map listener, overlays and click listeners before detaching the map, and nulls
     * uiListener last; the view is not meant to be reused afterwards.
     */
    fun onDestroy() {
        mapView.removeMapListener(mapListener)
        mapView.overlays.clear()

        fabLocation.setOnClickListener(null)
        btnLegend.setOnClickListener(null)
        btnPoint.setOnClickListener(null)
        btnLine.setOnClickListener(null)
        btnSnapping.setOnClickListener(null)
        btnTrash.setOnClickListener(null)
        btnContext.setOnClickListener(null)

        bottomSheetBehavior.setBottomSheetCallback(null)

        mapView.onDetach()

        uiListener = null
    }

    fun setProgressShadowVisibility(isVisible: Boolean) = progressShadow.setVisible(isVisible)

    fun openLegend() = with(legendContainer) {
        setVisible(true)
    }

    /**
     * Unchecks the toggle as well, so closing from code keeps the button in step with the panel;
     * openLegend leaves the toggle as it is.
     */
    fun closeLegend() = with(legendContainer) {
        btnLegend.isChecked = false
        setVisible(false)
    }

    fun updateLegend(legend: Legend) {
        legendFiller.fill(legend)
    }

    fun moveTo(latitude: Double, longitude: Double) {
        mapView.controller.setCenter(GeoPoint(latitude, longitude))
    }

    fun setMinZoom(minLevel: Double) = mapView.setMinZoomLevel(minLevel)

    fun setMaxZoom(maxLevel: Double) = mapView.setMaxZoomLevel(maxLevel)

    fun setZoom(level: Double) {
        mapView.controller.setZoom(level)
    }

    fun setZoomButtonsVisibility(isVisible: Boolean) {
        mapView.zoomController.setVisibility(
            if (isVisible) CustomZoomButtonsController.Visibility.ALWAYS
            else CustomZoomButtonsController.Visibility.NEVER
        )
    }

    /**
     * Builds an osmdroid box from the four edges and uses the same scaled fit as the GeoJSON
     * bounds.
     */
    fun zoomToBounds(latNorth: Double, latSouth: Double, lonEast: Double, lonWest: Double) {
        val boundingBox = BoundingBox().apply {
            setLatNorth(latNorth)
            setLatSouth(latSouth)
            setLonEast(lonEast)
            setLonWest(lonWest)
        }

        zoomToBounds(boundingBox)
    }

    /**
     * Does nothing when no GeoJSON overlay has been added yet.
     */
    fun zoomToGeoJsonBounds() = with(mapView) {
        val overlay = overlays.firstOrNull { it is SelectableFolderOverlay } as? SelectableFolderOverlay ?: return@with

        val boundingBox = overlay.bounds

        zoomToBounds(boundingBox)
    }

    /**
     * Fits without animation and then reports the zoom level the map settled on to the listener.
     */
    private fun zoomToBounds(boundingBox: BoundingBox)  {
        // A box with a positive diagonal is enlarged by BOUNDS_SCALE_FACTOR before fitting.
        val scaledBoundingBox = if (boundingBox.diagonalLengthInMeters > 0) {
            boundingBox.increaseByScale(BOUNDS_SCALE_FACTOR)
        } else {
            // A single point gives a zero-length diagonal, which is left unscaled.
            boundingBox
        }

        mapView.zoomToBoundingBox(scaledBoundingBox, false)

        uiListener?.onZoomToBounds(mapView.zoomLevelDouble)
    }

    /**
     * Pins both zoom limits to the current level, so neither gestures nor the controller can
     * change the zoom afterwards.
     */
    fun disableZoom() {
        mapView.setMinZoomLevel(mapView.zoomLevelDouble)
        mapView.setMaxZoomLevel(mapView.zoomLevelDouble)
    }

    /**
     * Limits scrolling to the box visible right now and removes the map listener, so onMapScroll
     * and the debounced onMapZoom stop reaching the UI listener.
     */
    fun disableScroll() = with(mapView) {
        setScrollableAreaLimitDouble(boundingBox)
        removeMapListener(mapListener)
    }

    fun setUIListener(listener: GeoJsonViewUIListener) {
        uiListener = listener
    }

    fun setDefaultSectionName(name: String) = legendFiller.setDefaultSectionName(name)

    fun setDrawingControlsVisibility(isVisible: Boolean) {
        btnPoint.setVisible(isVisible)
        btnLine.setVisible(isVisible)
        btnTrash.setVisible(isVisible)
        btnContext.setVisible(false)
    }

    /**
     * Unchecking point mode hides any snap indicator still shown; checking it leaves the indicator
     * alone.
     */
    fun setPointBtnChecked(checked: Boolean) {
        btnPoint.isChecked = checked
        if (!checked) snapToPointManager?.hideSnapIndicator()
    }

    fun setLineBtnChecked(checked: Boolean) {
        btnLine.isChecked = checked
        if (!checked) snapToPointManager?.hideSnapIndicator()
    }

    fun setSnappingBtnVisible(visible: Boolean) = btnSnapping.setVisible(visible)

    fun setSnappingBtnChecked(checked: Boolean) {
        btnSnapping.isChecked = checked
    }

    fun setTrashBtnEnabled(enabled: Boolean) {
        btnTrash.isEnabled = enabled
    }

    fun setContextBtnVisible(visible: Boolean) = btnContext.setVisible(visible)

    fun setZoomFabVisibility(isVisible: Boolean) { fabLocation.setVisible(isVisible) }

    /**
     * Changes only the FAB icon: the user-position icon for ZOOM_TO_USER_POSITION, the
     * search-location icon for any other state.
     */
    fun toggleZoomFab(zoomState: ZoomState) {
        val iconsRes =
            if (zoomState == ZoomState.ZOOM_TO_USER_POSITION) R.drawable.ic_user_location
            else R.drawable.ic_search_location

        fabLocation.setImageResource(iconsRes)
    }

    /**
     * Removes every overlay except MapEventsOverlay, including any polyline mockup. It then wraps
     * the built overlay, wires selection and snapping, and rebuilds the snap index from the new
     * features.
     */
    fun addGeoJson(geoJson: GeoJson, onComplete: (() -> Unit)? = null) {
        val overlay = geoJson.builtOverlay

        mapView.overlays.removeAll { it !is MapEventsOverlay }

        val folderOverlay = SelectableFolderOverlay(overlay)

        folderOverlay.onFeatureSelectListener = onFeatureSelectListener
        folderOverlay.snapToPointManager = snapToPointManager

        // The snap manager is pushed into the nested editable wrappers before the overlay goes
        // onto the map.
        integrateSnapManagerWithWrappers(folderOverlay)

        mapView.overlays.add(folderOverlay)
        mapView.invalidate()

        updateSnapIndex(geoJson)

        // Execute completion callback
        mapView.post { onComplete?.invoke() }
    }

    /**
     * Keeps at most one mockup; the new one is added last, so it is drawn above the GeoJSON
     * overlay.
     */
    fun updatePolylineMockup(polyline: GeoPolyline) {
        val polyline = OverlayFactory.createPolyline(polyline)
        // When the mockup reports its last point, the snap indicator is hidden and the point is
        // forwarded as an ordinary map tap.
        val mockup = PolylineMockup(polyline, mapView) setupMockup@ { lastPoint ->
            snapToPointManager?.hideSnapIndicator()

            uiListener?.onMapTapped(lastPoint.latitude, lastPoint.longitude)
        }

        mapView.overlays.firstOrNull { it is PolylineMockup }?.let { mapView.overlays.remove(it) }
        mapView.overlays.add(mockup)
        mapView.invalidate()
    }

    /**
     * Throws NoSuchElementException if addGeoJson has not run yet; the two methods below behave
     * the same way.
     */
    fun setHighlighted(featureId: String) {
        val folderOverlay = mapView.findOverlayByType<SelectableFolderOverlay>()
            ?: throw NoSuchElementException("SelectableFolderOverlay not found")

        folderOverlay.showSelection(featureId, mapView)
    }

    fun setHighlightedLinePoint(vertexPoint: com.lanberix.streamline.data.record.repository.GeoPoint) {
        val folderOverlay = mapView.findOverlayByType<SelectableFolderOverlay>()
            ?: throw NoSuchElementException("SelectableFolderOverlay not found")

        // Converts the repository point into an osmdroid GeoPoint before it is passed to the
        // overlay.
        val mapPoint = GeoPoint(vertexPoint.latitude, vertexPoint.longitude)

        folderOverlay.selectLinePoint(mapPoint, mapView)
    }

    fun clearHighlighted() {
        val folderOverlay = mapView.findOverlayByType<SelectableFolderOverlay>()
            ?: throw NoSuchElementException("SelectableFolderOverlay not found")

        folderOverlay.hideSelection(mapView)
    }

    private inline fun <reified T : Overlay> replaceOverlay(mapView: MapView, overlay: T) {
        mapView.overlays.firstOrNull { it is T }?.let { mapView.overlays.remove(it) }

        mapView.overlays.add(overlay)
    }

    /**
     * Removes only the first PolylineMockup found and does not invalidate the map.
     */
    fun removePolylineMockup() {
        mapView.overlays.firstOrNull { it is PolylineMockup }?.let { mapView.overlays.remove(it) }
    }

    private inline fun <reified T : Overlay> MapView.removeOverlayByType() {
        this.overlays.firstOrNull { it is T }?.let { this.overlays.remove(it) }
    }

    private inline fun <reified T : Overlay> MapView.findOverlayByType(): T? {
        return this.overlays.firstOrNull { it is T } as? T
    }

    /**
     * Gives the GeoJson an osmdroid-backed map wrapper and creates a fresh snap manager with
     * snapping on. Overlays added before a second call keep the previous manager.
     */
    fun initGeoJson(geoJson: GeoJson) {
        val mapViewInterface = MapViewOsmDroid(mapView)

        geoJson.setMapView(mapViewInterface)

        // Create and configure SnapToPointManager
        snapToPointManager = SnapToPointManager(mapView).apply {
            setSnapEnabled(true)
        }
    }

    /**
     * The snap index is built from the top-level items of the built overlay.
     */
    private fun updateSnapIndex(geoJson: GeoJson) {
        snapToPointManager?.let { snapManager ->
            val vertices = geoJson.builtOverlay.items

            snapManager.updateIndex(vertices)
        }
    }

    fun setSnapToPointsEnabled(enabled: Boolean) {
        snapToPointManager?.setSnapEnabled(enabled)
    }

    private fun integrateSnapManagerWithWrappers(folderOverlay: SelectableFolderOverlay) {
        snapToPointManager?.let { snapManager ->
            integrateSnapManagerInFolderOverlay(folderOverlay.src, snapManager)
        }
    }

    /**
     * Walks nested folders recursively: markers and polylines receive the manager, and any other
     * item type is skipped.
     */
    private fun integrateSnapManagerInFolderOverlay(folderOverlay: FolderZOverlay, snapManager: SnapToPointManager) {
        folderOverlay.items.forEach { item ->
            when (item) {
                is EditableMarkerWrapper -> {
                    item.snapToPointManager = snapManager
                }

                is EditablePolylineWrapper -> {
                    item.snapToPointManager = snapManager
                }

                is FolderZOverlay -> {
                    integrateSnapManagerInFolderOverlay(item, snapManager)
                }
            }
        }
    }

    fun setPopupFormState(state: PopupFormState) {
        // An Opened full state expands the sheet, any other Opened state collapses it to the peek
        // height, and every remaining state hides it.
        val managerState = if (state is PopupFormState.Opened && state.full) {
            BottomSheetBehavior.STATE_EXPANDED
        } else if (state is PopupFormState.Opened) {
            BottomSheetBehavior.STATE_COLLAPSED
        } else BottomSheetBehavior.STATE_HIDDEN

        bottomSheetBehavior.state = managerState
    }

    /**
     * The peek height is recomputed on every layout, so it follows size changes such as rotation.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val peekHeight = measuredHeight / PEEK_HEIGHT_RATIO
        bottomSheetBehavior.peekHeight = peekHeight

        compensatePopupContainerBottomPadding()
    }

    /**
     * The bottom padding equals the container's top offset, e.g. a top at 800 px gives 800 px of
     * bottom padding; both onLayout and onSlide refresh it.
     */
    private fun compensatePopupContainerBottomPadding() {
        // Bottom padding follows the container's current top offset.
        popupFormContainer.setPadding(0, 0, 0, popupFormContainer.top)
    }

    /**
     * Moves the center by a quarter of the view height. For UP on a 1200 px view, the new center
     * is the point 300 px below the old one, so the content shifts up by 300 px; DOWN does the
     * reverse.
     */
    fun setMapShift(direction: ShiftDirection) {
        val mapCenter = GeoPoint(mapView.mapCenter)
        val centerWithOffset = getPointWithOffset(mapCenter, direction)

        mapView.controller.setCenter(centerWithOffset)
    }

    private fun getPointWithOffset(geoPoint: GeoPoint, direction: ShiftDirection): IGeoPoint {
        val projection = mapView.projection
        // toPixels with null returns a new Point, which offset then shifts in place before it is
        // projected back to coordinates.
        val screen = projection.toPixels(geoPoint, null)

        val directionCoeff = if (direction == ShiftDirection.UP) 1 else -1
        val vOffset = mapView.height * directionCoeff / MAP_SHIFT_FACTOR
        val screenWithOffset = screen.apply { this.offset(0, vOffset) }

        return projection.fromPixels(screenWithOffset.x, screenWithOffset.y)
    }

    /**
     * Debounces zoom: each zoom event stores its level and restarts the timer, so only the last
     * level of a burst is reported.
     */
    private val mapListener = object : MapListener {

        private var zoomLevel: Double = 0.0

        private val zoomDelayTimer = object : CountDownTimer(ZOOM_DELAY_MS, ZOOM_TICK_MS) {
            override fun onTick(millisUntilFinished: Long) {}

            // Once the timer finishes, the last stored level goes to the listener and any opened
            // donut on the GeoJSON overlay is closed.
            override fun onFinish() {
                uiListener?.onMapZoom(zoomLevel)

                val folderOverlay = mapView.overlays.firstOrNull { it is SelectableFolderOverlay }
                        as? SelectableFolderOverlay ?: return

                folderOverlay.closeOpenedDonut()
            }
        }

        override fun onScroll(event: ScrollEvent): Boolean {
            uiListener?.onMapScroll(event.x, event.y)

            return false
        }

        // Zoom events at 0, 200 and 400 ms cause a single onMapZoom at about 900 ms, carrying the
        // level from the 400 ms event.
        override fun onZoom(event: ZoomEvent): Boolean {
            zoomLevel = event.zoomLevel

            zoomDelayTimer.cancel()
            zoomDelayTimer.start()

            return false
        }
    }

    private val mapEventsReceiver = object : MapEventsReceiver {
        override fun singleTapConfirmedHelper(geoPoint: GeoPoint?): Boolean {
            // A null tap is not consumed; any other tap is consumed by returning true.
            geoPoint ?: return false

            val isDrawingStarted = btnPoint.isChecked || btnLine.isChecked
            var geoPointCopy: GeoPoint = geoPoint

            // Snapping applies only while point or line mode is on, a manager exists and the
            // snapping toggle is checked. A snapped result replaces the tap point, otherwise the
            // raw point is kept, and the indicator is hidden in both cases.
            if (isDrawingStarted && snapToPointManager != null && btnSnapping.isChecked) {
                val snapResult = snapToPointManager?.snapPoint(geoPoint)
                geoPointCopy = if (snapResult?.isSnapped == true) snapResult.snappedPoint else geoPointCopy

                snapToPointManager?.hideSnapIndicator()
            }

            uiListener?.onMapTapped(geoPointCopy.latitude, geoPointCopy.longitude)
            return true
        }

        // Long presses on the bare map are left unhandled.
        override fun longPressHelper(p: GeoPoint?): Boolean = false
    }

    private val onFeatureSelectListener = object : OnFeatureSelectListener {
        // Both capability flags are read from uiListener on each access and are false while no
        // listener is set.
        override val canSelectFeature get() = uiListener?.canSelectOverlay ?: false

        override fun onSelect(id: String, latitude: Double, longitude: Double) {
            uiListener?.onOverlaySelected(id, latitude, longitude)
        }

        override fun onDeselect() {
            uiListener?.onOverlayDeselected()
        }

        override val isLongClickable: Boolean get() = uiListener?.canOverlayLongPress ?: false

        override fun onLongPress(id: String, latitude: Double, longitude: Double) {
            uiListener?.onOverlayLongPress(id, latitude, longitude)
        }

        override fun onLineVertexSelected(latitude: Double, longitude: Double) {
            uiListener?.onLineVertexSelected(latitude, longitude)
        }

        override fun onClusterClick(latNorth: Double, latSouth: Double, lonEast: Double, lonWest: Double) {
            uiListener?.onClusterSelected(latNorth, latSouth, lonEast, lonWest)
        }

        // Forwards a feature's edited points to the listener unchanged.
        override fun onUpdate(id: String, points: List<com.lanberix.streamline.data.record.repository.GeoPoint>) {
            uiListener?.onUpdate(id, points)
        }
    }
}
