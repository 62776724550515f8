/*
 * Shows one GeoJSON layer on an osmdroid map in a fragment, and passes all view work to
 * GeoJsonFieldUI. After the activity is created, the fragment subscribes to the view model's
 * view-state and GeoJSON streams. It then gives the UI's map to the view model's GeoJSON object
 * and asks the view model to load by server and id, both read from the fragment arguments. Resume
 * and pause are passed on to the map.
 */
package com.lanberix.streamline.ui.fragments.geojsonfield

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.fragments.base.MvvmFragment
import com.lanberix.streamline.ui.fragments.geojsonfield.vm.GeoJsonFieldViewModel
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonViewEvent
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.osmdroid.config.Configuration

class GeoJsonFieldFragment : MvvmFragment(GeoJsonFieldFragment::class.java) {

    override val viewModel: GeoJsonFieldViewModel by lazy {
        getViewModel<GeoJsonFieldViewModel>()
    }
    override val title: String
        get() {
            return l10n.getStringFor(R.string.geojson_fragment_title)
        }

    private val logger: Logger = LoggerFactory.getLogger(GeoJsonFieldFragment::class.java)
    private val ui: GeoJsonFieldUI = GeoJsonFieldUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid's global Configuration is loaded from the default shared preferences here, in
        // onCreate, so it is in place before onCreateView inflates the map view.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ui.createView(inflater, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The order is: register both observers, attach the map, then start loading; both
        // observers use viewLifecycleOwner, so they are tied to the view rather than the fragment.
        observeViewState()
        observeGeoJson()
        startLoadingGeoJson()
    }

    private fun observeViewState() {
        viewModel.observeViewState(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is GeoJsonViewEvent.ZoomToGeoJsonBounds -> {
                    ui.zoomToGeoJsonBounds()
                }
                else -> {}
            }
        }
    }

    private fun observeGeoJson() {
        viewModel.observeGeoJson(viewLifecycleOwner) { geoJson ->
            geoJson?.let { ui.addGeoJsonAndZoom(it) }
        }
    }

    private fun startLoadingGeoJson() {
        // If arguments are absent, the server falls back to an empty string and the id to -1, and
        // both are still passed to loadGeoJson.
        val examplesServer = arguments?.getString(ARGS_SERVER) ?: ""
        val geoJsonID = arguments?.getInt(ARGS_GEO_JSON_ID, -1) ?: -1
        // The map is attached to the GeoJSON object before loadGeoJson runs.
        ui.initGeoJson(viewModel.getGeoJsonData())
        viewModel.loadGeoJson(examplesServer, geoJsonID)
    }

    override fun onResume() {
        super.onResume()
        ui.onResume()
    }

    override fun onPause() {
        super.onPause()
        ui.onPause()
    }

    companion object {
        const val ARGS_SERVER = "args__server"
        const val ARGS_GEO_JSON_ID = "args__geo_json_id"
    }
}
