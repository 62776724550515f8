/*
 * Runs a dialog that waits for a GPS fix accurate enough, then shows it on an osmdroid map, where
 * the user may also tap to pick a point by hand. Creating the dialog launches a coroutine that
 * restarts location updates with this dialog's parameters and polls the positions repository once
 * a second until the accuracy passes or time runs out. It then restores default updates. The
 * search, map and wrong-location show methods each set the same set of views on the UI thread. The
 * PickOverlay marker and the fetch coroutine share pickedLocation, and both report it through
 * onValueChangedListener, so the public settings must be set before the dialog is created.
 */
package com.lanberix.streamline.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.ManagerProvider
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.R
import com.lanberix.streamline.co_core.mapper.toLocation
import com.lanberix.streamline.domain.entity.serialized.Position
import com.lanberix.streamline.utils.ViewUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The dialog is built with the passed Activity rather than the fragment's own context, and all UI
 * updates are posted to that Activity.
 */
class ForceGPSDialogFragment(
    private val activity: Activity,
) : BaseDialogFragment(ForceGPSDialogFragment::class.java) {

    private var rootView: View? = null

    private var title: TextView? = null
    private var mapView: MapView? = null
    private var searchModeLayout: LinearLayout? = null
    private var wrongLocationModeLayout: LinearLayout? = null
    private var buttonPickOnMap: Button? = null
    private var buttonNegative: Button? = null
    private var leftDivider: View? = null
    private var buttonRepeat: Button? = null
    private var rightDivider: View? = null
    private var buttonPositive: Button? = null

    private var onButtonListener: OnButtonListener? = null
    var onValueChangedListener: OnValueChangedListener? = null

    /**
     * The scope runs on Dispatchers.Default, so every view change goes through runOnUiThread;
     * onDetach cancels it for good.
     */
    private val fetchingLocationScope = CoroutineScope(Dispatchers.Default)
    private var fetchingLocationJob: Job? = null

    /**
     * Counted in one-second polls, not in milliseconds.
     */
    var searchTime = ONE_MINUTE
    var zoomLevel = STREET_ZOOM_LEVEL
    /**
     * A position passes when its accuracy value is at most this threshold.
     */
    var accuracy = 0
    /**
     * Controls three things: whether the title shows over the map, whether the pick-on-map button
     * appears after a failed search, and whether taps move the marker.
     */
    var canManual = false

    /**
     * This and gpsUpdateTime are passed to the location manager only while a search runs.
     */
    var gpsDistance = 0
    var gpsUpdateTime = 0

    /**
     * The provider value MANUAL_DESCRIPTION marks a location set by a tap or taken from a search
     * that failed the accuracy test.
     */
    private var pickedLocation = Location(MANUAL_DESCRIPTION)

    /**
     * Inflates the layout, wires the buttons and starts the first search at once; if inflation
     * yields null, it falls back to the base dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(activity)

        val rootView = layoutInflater.inflate(R.layout.dialog_force_gps, null)
        if (rootView != null) {
            this.rootView = rootView
            resolveViews(rootView)
            handleButtonsClicks()
            val builder = AlertDialog.Builder(activity)
            builder.setView(this.rootView)
            val dialog = builder.create()
            dialog.setOnShowListener {
            }
            startFetching()
            return dialog
        }

        return super.onCreateDialog(savedInstanceState)
    }

    private fun resolveViews(rootView: View) {
        title = ViewUtils.getTextView(rootView, R.id.title)
        mapView = rootView.findViewById(R.id.map)
        searchModeLayout = ViewUtils.getLinearLayout(rootView, R.id.searchModeLayout)
        wrongLocationModeLayout =
            ViewUtils.getLinearLayout(rootView, R.id.wrongLocationModeLayout)
        buttonPickOnMap = ViewUtils.getButton(rootView, R.id.buttonPickOnMap)
        buttonNegative = ViewUtils.getButton(rootView, R.id.buttonNegative)
        leftDivider = ViewUtils.getSimpleView(rootView, R.id.leftDivider)
        buttonRepeat = ViewUtils.getButton(rootView, R.id.buttonRepeat)
        rightDivider = ViewUtils.getSimpleView(rootView, R.id.rightDivider)
        buttonPositive = ViewUtils.getButton(rootView, R.id.buttonPositive)
    }

    /**
     * Positive and Negative hide the dialog through dialogProvider before notifying the listener;
     * Repeat starts a new search.
     */
    private fun handleButtonsClicks() {
        buttonPickOnMap?.setOnClickListener {
            showMapView()
        }

        buttonNegative?.setOnClickListener {
            dialogProvider.hide(this@ForceGPSDialogFragment)
            onButtonListener?.onNegativeClick()
        }

        buttonPositive?.setOnClickListener {
            dialogProvider.hide(this@ForceGPSDialogFragment)
            onButtonListener?.onPositiveClick()
        }

        buttonRepeat?.setOnClickListener {
            startFetching()
        }
    }

    private fun startFetching() {
        // Cancelling first keeps a single poll loop writing pickedLocation.
        fetchingLocationJob?.cancel()
        fetchingLocationJob = fetchingLocationScope.launch {
            showSearchLayout()

            val managerProvider = DependencyInjector.getInstance(ManagerProvider::class.java)
            managerProvider?.locationUpdatesManager?.restartListenLocationUpdates(
                gpsUpdateTime,
                gpsDistance
            )

            val positionsRepository = DependencyInjector.getInstance(RepositoryProvider::class.java).positionsRepository

            // With searchTime 60, this first read plus at most 59 loop reads give up to 60 polls
            // and about 60 seconds of delay; with searchTime at 1 or below, the loop body never
            // runs.
            var actualPosition: Position = positionsRepository.getActualPosition()
            delay(ONE_SECOND)
            var sec = 0
            // Poll once per second until the accuracy is good enough or the search time runs out
            while (actualPosition.accuracy > accuracy && ++sec < searchTime) {
                actualPosition = positionsRepository.getActualPosition()
                delay(ONE_SECOND)
            }

            // Called without arguments, so the manager goes back to its own defaults once the
            // search ends.
            managerProvider?.locationUpdatesManager?.restartListenLocationUpdates()
            pickedLocation = actualPosition.toLocation()

            // A fix that is still too coarse is kept but relabelled as manual, so listeners can
            // tell it apart from an accepted fix.
            if (actualPosition.accuracy > accuracy) {
                showWrongLocationLayout()
                pickedLocation.provider = MANUAL_DESCRIPTION
            } else {
                showMapView()
            }

            onValueChangedListener?.onValueChanged(pickedLocation)

            // Inside launch, this cancels only this job, not fetchingLocationScope, so Repeat can
            // launch again.
            cancel()
        }
    }

    /**
     * Runs on the UI thread because it is called from the fetch coroutine as well as from a click.
     */
    private fun showMapView() {
        activity.runOnUiThread {
            addPickOverlay()

            ViewUtils.setVisible(buttonPickOnMap, false)

            ViewUtils.setVisible(title, canManual)
            ViewUtils.setVisible(mapView, true)
            ViewUtils.setVisible(searchModeLayout, false)
            ViewUtils.setVisible(wrongLocationModeLayout, false)
            ViewUtils.setVisible(buttonNegative, true)
            ViewUtils.setVisible(leftDivider, true)
            ViewUtils.setVisible(buttonRepeat, true)
            ViewUtils.setVisible(rightDivider, true)
            ViewUtils.setVisible(buttonPositive, true)
        }
    }

    /**
     * Removes any earlier marker first, so at most one PickOverlay sits on the map.
     */
    private fun addPickOverlay() {
        if (mapView == null)
            return

        removePickOverlay()

        val map = this.mapView!!
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)

        val overlay = PickOverlay(map)
        // context!! throws if the fragment is not attached at this point.
        overlay.setIcon(context!!.resources.getDrawable(R.drawable.ic_map_marker_red))

        val overlays = mapView!!.overlayManager
        overlays.add(overlay)

        // A non-positive zoomLevel means "derive from the map": with maxZoomLevel 20 the zoom
        // becomes 8.
        val zoomValue = when {
            zoomLevel <= 0 -> mapView!!.maxZoomLevel - 12
            else           -> zoomLevel
        }
        mapView!!.controller.setZoom(zoomValue.toDouble())
        mapView!!.setMultiTouchControls(true)

        // The map is centred 200 ms after the zoom is set, on the current pickedLocation.
        mapView!!.postDelayed({
            mapView!!.controller.setCenter(GeoPoint(pickedLocation))
        }, 200L)
    }

    /**
     * Removes only the first PickOverlay found, which is enough given addPickOverlay's
     * remove-then-add order.
     */
    private fun removePickOverlay() {
        if (mapView != null) {
            val mapView = this.mapView!!
            val overlays = mapView.overlayManager
            val pickOverlay = overlays.overlays().firstOrNull { it is PickOverlay }
            if (pickOverlay != null)
                overlays.remove(pickOverlay)
        }
    }

    /**
     * Offers Negative and Repeat, plus pick-on-map only when canManual is true; Positive stays
     * hidden, so a coarse fix cannot be confirmed without the map.
     */
    private fun showWrongLocationLayout() {
        activity.runOnUiThread {
            ViewUtils.setVisible(buttonPickOnMap, canManual)

            ViewUtils.setVisible(title, false)
            ViewUtils.setVisible(mapView, false)
            ViewUtils.setVisible(searchModeLayout, false)
            ViewUtils.setVisible(wrongLocationModeLayout, true)
            ViewUtils.setVisible(buttonNegative, true)
            ViewUtils.setVisible(leftDivider, true)
            ViewUtils.setVisible(buttonRepeat, true)
            ViewUtils.setVisible(rightDivider, false)
            ViewUtils.setVisible(buttonPositive, false)
        }
    }

    /**
     * Only Negative stays visible, so the user can leave but cannot confirm or repeat mid-search.
     */
    private fun showSearchLayout() {
        activity.runOnUiThread {
            ViewUtils.setVisible(buttonPickOnMap, false)

            ViewUtils.setVisible(title, false)
            ViewUtils.setVisible(mapView, false)
            ViewUtils.setVisible(searchModeLayout, true)
            ViewUtils.setVisible(wrongLocationModeLayout, false)
            ViewUtils.setVisible(buttonNegative, true)
            ViewUtils.setVisible(leftDivider, false)
            ViewUtils.setVisible(buttonRepeat, false)
            ViewUtils.setVisible(rightDivider, false)
            ViewUtils.setVisible(buttonPositive, false)
        }
    }

    /**
     * Because the scope itself is cancelled, a later startFetching on this instance starts no
     * search.
     */
    override fun onDetach() {
        super.onDetach()

        fetchingLocationJob?.cancel()
        fetchingLocationScope.cancel()
    }

    override fun injectDependencies() {

    }

    /**
     * Before inflation, a fresh MapView is returned, so callers never get null.
     */
    override fun getFocusedView(): View {
        return rootView ?: MapView(context)
    }

    override fun needToShowKeyBoard(): Boolean {
        return false
    }

    fun setOnButtonListener(onButtonListener: OnButtonListener) {
        this.onButtonListener = onButtonListener
    }

    /**
     * The marker sits at pickedLocation, anchored bottom-centre, with no info window.
     */
    inner class PickOverlay(
        mapView: MapView?,
    ) : Marker(mapView) {

        init {
            setInfoWindow(null)
            setAnchor(ANCHOR_CENTER, ANCHOR_BOTTOM)

            updateMarkerPosition()
        }

        private fun updateMarkerPosition() {
            position = GeoPoint(pickedLocation)

            this@ForceGPSDialogFragment.mapView?.invalidate()
        }

        /**
         * Turns the tap's pixel into coordinates through the map projection and replaces
         * pickedLocation with a new manual Location. That location carries only latitude and
         * longitude, so any accuracy from the search is dropped. It still returns the base result,
         * so default tap handling runs.
         */
        override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
            if (!canManual) {
                return super.onSingleTapConfirmed(e, mapView)
            }

            val projection = mapView.projection
            val geoPoint = projection.fromPixels(e.x.toInt(), e.y.toInt())

            pickedLocation = Location(MANUAL_DESCRIPTION)
            pickedLocation.latitude = geoPoint.latitude
            pickedLocation.longitude = geoPoint.longitude

            onValueChangedListener?.onValueChanged(pickedLocation)
            updateMarkerPosition()

            return super.onSingleTapConfirmed(e, mapView)
        }
    }

    /**
     * Here newValue is always the Location held in pickedLocation.
     */
    interface OnValueChangedListener {
        fun onValueChanged(newValue: Any)
    }

    interface OnButtonListener {
        fun onPositiveClick()
        fun onNegativeClick()
    }

    companion object {
        private const val MANUAL_DESCRIPTION = "manual"
        private const val ONE_MINUTE = 60
        private const val ONE_SECOND = 1_000L
        private const val STREET_ZOOM_LEVEL = 18
    }
}
