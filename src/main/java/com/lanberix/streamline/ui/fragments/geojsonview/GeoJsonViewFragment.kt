/*
 * Hosts a map screen that draws GeoJSON layers and wires a GeoJsonViewUI view to a
 * GeoJsonViewViewModel in both directions. onCreateView builds the UI and seeds it from the view
 * model's current flags. onActivityCreated then hands over the initial GeoJSON, registers
 * observers bound to viewLifecycleOwner, and starts loading from the fragment arguments. Taps and
 * button presses come back through the GeoJsonViewUIListener callbacks and are forwarded to the
 * view model, whose state and events are mapped onto UI calls. A child PopupFormFragment is added
 * to or removed from the UI's popup container as the popup state changes, and the fragment also
 * acts as the AndroidView through which progress and messages are shown.
 */
package com.lanberix.streamline.ui.fragments.geojsonview

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.FormField
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.data.record.repository.GeoPoint
import com.lanberix.streamline.domain.manager.AndroidView
import com.lanberix.streamline.navigation.NavigationPage
import com.lanberix.streamline.ui.dialog.ListDialogFragment
import com.lanberix.streamline.ui.fragments.base.MvvmFragment
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonViewEvent
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonViewViewModel
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoPolylineNull
import com.lanberix.streamline.ui.fragments.geojsonview.vm.PopupFormCallback
import com.lanberix.streamline.ui.fragments.geojsonview.vm.PopupFormFragment
import com.lanberix.streamline.ui.fragments.geojsonview.vm.PopupFormState
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ShiftDirection
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ViewArgs
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ZoomRange
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ZoomState
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.ContextMenuItem

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.BitmapPool

class GeoJsonViewFragment : MvvmFragment(GeoJsonViewFragment::class.java),
    GeoJsonViewUIListener, AndroidView {

    /**
     * Argument keys read by startLoadingGeoJson and makePopupFormArgs. A missing int argument
     * becomes -1 and a missing server becomes an empty string.
     */
    companion object {
        const val ARGS_SERVER = "args__server"
        const val ARGS_CO_ID = "args__co_id"
        const val ARGS_CACHE_CO_ID = "args__cache_co_id"
        const val ARGS_VIEW_ID = "args__view_id"
        const val ARGS_INSTANCE = "args__instance"
        const val ARGS_INSTANCE_FIELDS = "args__instance_fields"
        const val ARGS_PARENT_FORM_ID = "args__parent_form_id"
        const val ARGS_EMBEDDED_CO_ID = "args__embedded_co_id"
        const val ARGS_EMBEDDED_RECORD_ID = "args__record_id"
    }

    /**
     * Tag passed to dialogProvider when the feature context menu dialog is shown.
     */
    private val FEATURE_CONTEXT_MENU_DIALOG_TAG = "feature_context_menu_dialog_tag"

    /**
     * Resolved through Koin on first access, which happens in onCreateView at the latest.
     */
    override val viewModel: GeoJsonViewViewModel by lazy {
        getViewModel<GeoJsonViewViewModel>()
    }

    /**
     * Child popup form currently attached, or null when none is. It is replaced in
     * updatePopupFormFragment and cleared by the close and destroy paths.
     */
    private var popupFragment: PopupFormFragment? = null
    /**
     * The same callback object is handed to every popup fragment. Back navigation and action
     * results go to the view model, which then changes the popup state seen by observePopupForm.
     */
    private val popupFormCallback: PopupFormCallback = object : PopupFormCallback {
        override fun onNavigateBack() {
            viewModel.closePopupForm()
        }

        override fun onCustomActionExecuted(result: CustomActionExecutionResult) {
            viewModel.onPopupFormCustomActionExecuted(result)
        }
    }

    /**
     * Assigned in onCreateView. The observers and lifecycle methods below assume it is already
     * set.
     */
    private lateinit var ui: GeoJsonViewUI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads osmdroid's global settings from the default shared preferences before onCreateView
        // creates any map.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Seeds the new view from the view model's current values, so a recreated view matches its
        // state before the observers are registered. The context button starts hidden until
        // observeContextMenuState shows it.
        ui = GeoJsonViewUI(inflater.context)
            .apply {
                setUIListener(this@GeoJsonViewFragment)
                setZoomButtonsVisibility(viewModel.isZoomButtonsVisible)
                setDrawingControlsVisibility(viewModel.isDrawingButtonsVisible)
                setPointBtnChecked(viewModel.isPointDrawing)
                setLineBtnChecked(viewModel.isLineDrawing)
                setTrashBtnEnabled(viewModel.isTrashEnabled)
                setContextBtnVisible(false)
                setPopupFormState(viewModel.popupFormState)
            }
        return ui
    }

    /**
     * Removes the popup child with commitAllowingStateLoss, since instance state may already be
     * saved here and a plain commit would then throw. The reference is then cleared so the next
     * view does not reuse a fragment tied to the old container.
     */
    override fun onDestroyView() {
        popupFragment?.let { fragment ->
            requireFragmentManager().beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss()
        }
        popupFragment = null
        super.onDestroyView()
    }

    /**
     * initGeoJson runs before any observer is attached. startLoadingGeoJson is called last, once
     * every observer is in place to receive what loading produces.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ui.initGeoJson(viewModel.geoJsonData)
        observeProgressShadow()
        observeViewState()
        observeGeoJson()
        observePolylineMockup()
        observeLegend()
        observeTitle()
        observeDrawingControlsState()
        observeZoomState()
        observeHighlightedFeature()
        observePopupForm()
        observeSnapToPointsEnabled()
        observeSnappingButtonVisible()
        startLoadingGeoJson()
    }

    override fun getViewActivity(): FragmentActivity? {
        return activity
    }

    /**
     * The progress methods of AndroidView only change the view model's progress-shadow flag. The
     * UI shows that flag through observeProgressShadow.
     */
    override val isProgressDialogShowing: Boolean get() = viewModel.isProgressShadowShowing

    override fun showProgressDialog() {
        viewModel.showProgressShadow()
    }

    override fun hideProgressDialog() {
        viewModel.hideProgressShadow()
    }

    override fun showError(error: String) {
        toastProvider.showError(error)
    }

    override fun showError(title: String, message: String) {
        toastProvider.showError(title, message)
    }

    override fun showWarning(warning: String) {
        toastProvider.showWarning(warning)
    }

    override fun showWarning(title: String, message: String) {
        toastProvider.showWarning(title, message)
    }

    override fun showInfo(info: String) {
        toastProvider.showInfo(info)
    }

    override fun showInfo(title: String, message: String) {
        toastProvider.showInfo(title, message)
    }

    /**
     * While a popup is open, the popup gets the first chance to handle back. If it returns true,
     * the view model closes the popup. Either way this method returns false instead of asking the
     * base class. Only in the Closed state does super decide.
     */
    override fun onBackButtonPressed(): Boolean {
        if (viewModel.popupFormState != PopupFormState.Closed) {
            if (popupFragment != null && popupFragment!!.onBackButtonPressed()) {
                viewModel.closePopupForm()
            }
            return false
        } else {
            return super.onBackButtonPressed()
        }
    }

    override fun navigateBack() {
        navigationManager.navigateBack()
    }

    /**
     * The replacement page gets the same arguments bundle, so the new instance reloads with the
     * same ViewArgs.
     */
    override fun reopenView() {
        // replaces self with new instance
        val args = arguments
        val navigationPage = NavigationPage.Builder()
            .setArguments(args)
            .buildForClass(GeoJsonViewFragment::class.java)
        navigationManager.navigateInstead(navigationPage)
    }

    private fun observeProgressShadow() =
        viewModel.observeProgressShadow(viewLifecycleOwner) { ui.setProgressShadowVisibility(it) }

    /**
     * Each GeoJsonViewEvent becomes one UI action. ForceSync only closes the legend here.
     */
    private fun observeViewState() {
        viewModel.observeViewState(viewLifecycleOwner) { event ->
            when (event) {
                is GeoJsonViewEvent.ZoomTo
                -> moveAndZoom(event)
                is GeoJsonViewEvent.ZoomToBounds
                -> zoomToBounds(event)
                is GeoJsonViewEvent.ZoomToGeoJsonBounds
                -> zoomToGeoJsonBounds(event)
                is GeoJsonViewEvent.FreezeMapView
                -> freezeMapView()
                is GeoJsonViewEvent.ShowFeatureContextMenu
                -> showFeatureContextMenu(event.items)
                is GeoJsonViewEvent.ForceSync
                -> ui.closeLegend()
            }
        }
    }

    /**
     * If either coordinate is null, the map fits the whole GeoJSON instead. Zoom is applied after
     * the move. For example, ZoomTo(latitude = null, longitude = 5.0, zoom = 12) fits the bounds
     * and then sets zoom 12. The min and max limits are applied last.
     */
    private fun moveAndZoom(event: GeoJsonViewEvent.ZoomTo) {
        if (event.latitude != null && event.longitude != null) {
            ui.moveTo(event.latitude, event.longitude)
        } else {
            ui.zoomToGeoJsonBounds()
        }
        if (event.zoom != null) {
            ui.setZoom(event.zoom)
        }
        setZoomRange(event)
    }

    private fun zoomToBounds(event: GeoJsonViewEvent.ZoomToBounds) {
        ui.zoomToBounds(
            event.latNorth,
            event.latSouth,
            event.lonEast,
            event.lonWest
        )
        setZoomRange(event)
    }

    private fun zoomToGeoJsonBounds(event: GeoJsonViewEvent.ZoomToGeoJsonBounds) {
        ui.zoomToGeoJsonBounds()
        setZoomRange(event)
    }

    /**
     * A null minZoom or maxZoom leaves that limit unchanged.
     */
    private fun setZoomRange(event: ZoomRange) {
        event.minZoom?.let { ui.setMinZoom(it) }
        event.maxZoom?.let { ui.setMaxZoom(it) }
    }

    /**
     * Turns off both zoom and scroll. Nothing in this fragment turns them back on.
     */
    private fun freezeMapView() {
        ui.disableZoom()
        ui.disableScroll()
    }

    /**
     * List item ids are the ContextMenuItem ids, so a click reports the chosen item's id to
     * selectContextMenuItem. The delete callback does nothing.
     */
    private fun showFeatureContextMenu(items: List<ContextMenuItem>) {
        val dialog = ListDialogFragment()
            .apply {
                addContextMenuItems(this, items)
                setListener(object : ListDialogFragment.ListItemClickListener {
                    override fun onListItemClick(id: Int) {
                        viewModel.selectContextMenuItem(id)
                    }

                    override fun onDeleteClick() {
                        // not used
                    }
                })
            }
        dialogProvider.show(dialog, FEATURE_CONTEXT_MENU_DIALOG_TAG)
    }

    private fun addContextMenuItems(dialog: ListDialogFragment, items: List<ContextMenuItem>) {
        for (item in items) {
            dialog.addListItem(item.id, item.name)
        }
    }

    /**
     * Each emitted GeoJSON is added to the map. The lambda passed to addGeoJson reports back
     * through onGeoJsonAdded.
     */
    private fun observeGeoJson() {
        viewModel.observeGeoJson(viewLifecycleOwner) {
            ui.addGeoJson(it) {
                viewModel.onGeoJsonAdded()
            }
        }
    }

    /**
     * A GeoPolylineNull value removes the mockup line. Any other value redraws it.
     */
    private fun observePolylineMockup() {
        viewModel.observePolylineMockup(viewLifecycleOwner) {
            if (it is GeoPolylineNull) {
                ui.removePolylineMockup()
            } else {
                ui.updatePolylineMockup(it)
            }
        }
    }

    /**
     * Each legend update first resets the default section name from getTitle and then updates the
     * legend entries.
     */
    private fun observeLegend() {
        viewModel.observeLegend(viewLifecycleOwner) {
            ui.setDefaultSectionName(viewModel.getTitle())
            ui.updateLegend(it)
        }
    }

    private fun observeTitle() {
        viewModel.observeTitle(viewLifecycleOwner) {
            ui.setDefaultSectionName(it)
        }
    }

    private fun observeDrawingControlsState() {
        viewModel.observeDrawingButtons(viewLifecycleOwner) { ui.setDrawingControlsVisibility(it) }
        viewModel.observePointDrawing(viewLifecycleOwner) { ui.setPointBtnChecked(it) }
        viewModel.observeLineDrawing(viewLifecycleOwner) { ui.setLineBtnChecked(it) }
        viewModel.observeTrashState(viewLifecycleOwner) { ui.setTrashBtnEnabled(it) }
        viewModel.observeContextMenuState(viewLifecycleOwner) { ui.setContextBtnVisible(it) }
    }

    /**
     * DISABLED hides the zoom button. Any other state shows it and is passed to toggleZoomFab.
     * While hidden, the button keeps its previous toggle state.
     */
    private fun observeZoomState() {
        viewModel.observeZoomState(viewLifecycleOwner) {
            val isBtnVisible = it != ZoomState.DISABLED

            ui.setZoomFabVisibility(isBtnVisible)
            if (isBtnVisible) {
                ui.toggleZoomFab(it)
            }
        }
    }

    /**
     * An empty featureId clears the highlight. A line point is applied only when the feature id is
     * non-empty and linePoint is non-null.
     */
    private fun observeHighlightedFeature() {
        viewModel.observeHighlightedFeature(viewLifecycleOwner) { highlightedFeature ->
            if (highlightedFeature.featureId.isEmpty()) {
                ui.clearHighlighted()
            } else {
                ui.setHighlighted(highlightedFeature.featureId)
                if (highlightedFeature.linePoint != null) {
                    ui.setHighlightedLinePoint(highlightedFeature.linePoint)
                }
            }
        }
    }

    /**
     * Closed removes the child and shifts the map down. Opened swaps in a child for the given ids
     * and shifts the map up. In both cases the UI receives the new state last.
     */
    private fun observePopupForm() {
        viewModel.observePopupForm(viewLifecycleOwner) {
            when (it) {
                PopupFormState.Closed -> {
                    closePopupFormFragment()
                    ui.setMapShift(ShiftDirection.DOWN)
                }
                is PopupFormState.Opened -> {
                    updatePopupFormFragment(
                        it.modelId,
                        it.instanceId,
                        it.customInstance
                    )
                    ui.setMapShift(ShiftDirection.UP)
                }
            }
            ui.setPopupFormState(it)
        }
    }

    private fun observeSnapToPointsEnabled() {
        viewModel.observeSnapToPointsEnabled(viewLifecycleOwner) { ui.setSnapToPointsEnabled(it) }
    }

    /**
     * When the button becomes visible, its checked state is reset to true. Hiding it leaves the
     * checked state as it was.
     */
    private fun observeSnappingButtonVisible() {
        viewModel.observeSnappingButtonVisible(viewLifecycleOwner) {
            ui.setSnappingBtnVisible(it)
            if (it) {
                ui.setSnappingBtnChecked(true) //set the button state when it becomes visible
            }
        }
    }

    /**
     * Uses a plain commit, unlike the destroy paths. It runs from an observer that is only active
     * while the view lifecycle is.
     */
    private fun closePopupFormFragment() {
        popupFragment?.let { fragment ->
            requireFragmentManager().beginTransaction()
                .remove(fragment)
                .commit()
        }
        popupFragment = null
    }

    /**
     * Removing the old popup and adding the new one share a single transaction, so the swap lands
     * in one commit. The new child gets its arguments and the shared callback before being added
     * to the UI's popup container.
     */
    private fun updatePopupFormFragment(
        modelId: Int,
        instanceId: Int,
        customInstance: CustomInstance?
    ) {
        val fragmentManager = requireFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        popupFragment?.let { transaction.remove(it) }
        popupFragment = PopupFormFragment()
            .also { fragment ->
                fragment.setArguments(makePopupFormArgs(modelId, instanceId, customInstance))
                fragment.setPopupFormCallback(popupFormCallback)
                transaction.add(ui.popupFormContainerId, fragment)
            }
        transaction.commit()
    }

    /**
     * Six entries are written only when customInstance is non-null. auto_snapshot is true only for
     * a positive instanceId, so 0 or -1 gives false. A missing server gives an empty string and a
     * missing view id gives -1.
     */
    private fun makePopupFormArgs(
        modelId: Int,
        instanceId: Int,
        customInstance: CustomInstance?
    ): Bundle {
        return Bundle(6)
            .apply {
                putString("server", arguments?.getString(ARGS_SERVER) ?: "")
                putInt("view_id", arguments?.getInt(ARGS_VIEW_ID, -1) ?: -1)
                putInt("form_co_id", modelId)
                putBoolean("auto_snapshot", instanceId > 0)
                putInt("form_ci_id", instanceId)
                if (customInstance != null) {
                    putSerializable("form_instance", customInstance)
                }
            }
    }

    /**
     * Unpacks the launch arguments into ViewArgs. Absent ints become -1, the server becomes an
     * empty string, and instance and instanceFields may be null. Passing this as view lets the
     * view model call back through AndroidView.
     */
    private fun startLoadingGeoJson() =
        viewModel.load(ViewArgs(
            server = arguments?.getString(ARGS_SERVER) ?: "",
            coId = arguments?.getInt(ARGS_CO_ID, -1) ?: -1,
            cacheCoId = arguments?.getInt(ARGS_CACHE_CO_ID, -1) ?: -1,
            mapViewId = arguments?.getInt(ARGS_VIEW_ID, -1) ?: -1,
            instance = arguments?.getSerializable(ARGS_INSTANCE) as CustomInstance?,
            instanceFields = arguments?.getSerializable(ARGS_INSTANCE_FIELDS) as ArrayList<FormField>?,
            parentFormId = arguments?.getInt(ARGS_PARENT_FORM_ID, -1) ?: -1,
            embeddedCoId = arguments?.getInt(ARGS_EMBEDDED_CO_ID, -1) ?: -1,
            embeddedRecordId = arguments?.getInt(ARGS_EMBEDDED_RECORD_ID, -1) ?: -1,
            view = this
        ))

    /**
     * Activity results are also passed on to the popup child, if one is attached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        popupFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Re-applies the progress shadow from the view model and forwards resume to the map UI.
     * onPause forwards pause the same way.
     */
    override fun onResume() {
        super.onResume()
        ui.setProgressShadowVisibility(viewModel.isProgressShadowShowing)
        ui.onResume()
    }

    override fun onPause() {
        super.onPause()
        ui.onPause()
    }

    /**
     * The popup child gets onDestroy called directly and is then removed, allowing state loss. The
     * base class's toastProvider and navigationManager are set to null before the map UI is
     * destroyed. osmdroid's shared bitmap pool is cleared just before super.onDestroy.
     */
    override fun onDestroy() {
        popupFragment?.onDestroy()
        popupFragment?.let { fragment ->
            requireFragmentManager().beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss()
        }
        popupFragment = null

        toastProvider = null
        navigationManager = null

        ui.onDestroy()

        BitmapPool.getInstance().clearBitmapPool()

        super.onDestroy()
    }

    override fun onFabLocationClick() = viewModel.zoomToLocation()

    /**
     * Opening and closing the legend is handled by the UI alone, without the view model.
     */
    override fun onBtnLegendClick(isChecked: Boolean) {
        if (isChecked) ui.openLegend()
        else ui.closeLegend()
    }

    override fun onBtnPointClick(isChecked: Boolean) = viewModel.togglePoint(isChecked)

    override fun onBtnLineClick(isChecked: Boolean) = viewModel.toggleLine(isChecked)

    override fun onBtnSnappingClick(isChecked: Boolean) = viewModel.toggleSnapping(isChecked)

    override fun onBtnTrashClick() = viewModel.deleteSelectedFeature()

    override fun onBtnContextClick() = viewModel.contextMenuForSelectedFeature()

    override fun onLegendItemCheckedChanged(id: String, isChecked: Boolean) =
        viewModel.toggleLegendItem(id, isChecked)

    /**
     * The ordinal from the UI is passed on unchanged.
     */
    override fun onPopupFormStateChanged(stateOrdinal: Int) =
        viewModel.onPopupFormStateChanged(stateOrdinal)

    override fun onMapTapped(latitude: Double, longitude: Double) =
        viewModel.onMapTapped(latitude, longitude)

    override fun onMapScroll(x: Int, y: Int) =
        viewModel.onMapScroll(x, y)

    override fun onMapZoom(zoomLevel: Double) = viewModel.onMapZoom(zoomLevel)

    override fun onZoomToBounds(zoomLevel: Double) = viewModel.onZoomToBounds(zoomLevel)

    /**
     * Read by the UI each time it needs it, so it reflects the view model's flag at that moment.
     * canOverlayLongPress works the same way.
     */
    override val canSelectOverlay: Boolean get() = viewModel.canSelectFeature

    override fun onOverlaySelected(id: String, latitude: Double, longitude: Double) =
        viewModel.onFeatureSelected(id, latitude, longitude)

    override fun onOverlayDeselected() = viewModel.onFeatureDeselected()

    override val canOverlayLongPress: Boolean get() = viewModel.canShowContextMenu

    override fun onOverlayLongPress(id: String, latitude: Double, longitude: Double) =
        viewModel.onFeatureLongPress(id, latitude, longitude)

    override fun onLineVertexSelected(latitude: Double, longitude: Double) =
        viewModel.onLineVertexSelected(latitude, longitude)

    /**
     * A cluster tap goes through the view model's zoomToBounds instead of zooming the UI directly.
     */
    override fun onClusterSelected(latNorth: Double, latSouth: Double, lonEast: Double, lonWest: Double) =
        viewModel.zoomToBounds(latNorth, latSouth, lonEast, lonWest)

    /**
     * Edited geometry points for a feature id are forwarded to the view model.
     */
    override fun onUpdate(id: String, points: List<GeoPoint>) = viewModel.onUpdate(id, points)
}
