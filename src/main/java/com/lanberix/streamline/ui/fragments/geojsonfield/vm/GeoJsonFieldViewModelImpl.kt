/*
 * Fetches a GeoJSON document from a repository, parses it into one reused GeoJson object and
 * publishes that object to the view. Loading runs in the view model's coroutine scope. The fetch,
 * parsing and overlay building happen on the IO dispatcher. Back on the main thread, the object is
 * posted to data observers, and the view is then asked to zoom to its bounds.
 */
package com.lanberix.streamline.ui.fragments.geojsonfield.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.gson.JsonArray
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.repository.GeoJsonRepository
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.SingleLiveEvent
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJson
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonImpl
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonListener
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonViewEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GeoJsonFieldViewModelImpl(private val logger: Logger, private val geoJsonRepository: GeoJsonRepository, l10n: L10NProvider, navigationManager: NavigationManager) : GeoJsonFieldViewModel(l10n, navigationManager), UserInterface {

    private val TAG = GeoJsonFieldViewModel::class.qualifiedName

    private val viewEvent = SingleLiveEvent<GeoJsonViewEvent>()
    private val geoJson = MutableLiveData<GeoJson>()

    /**
     * One instance lives for the whole view model and each load re-initialises it in place, so
     * getGeoJsonData and the published value are the same object.
     */
    private val geoJsonData: GeoJson = GeoJsonImpl(object : GeoJsonListener {
        override fun onChanged() {

        }

        override fun onRebuildCache(featuresAs: JsonArray?) {

        }

        override fun onFeatureHighlighted(featureId: String, highlighted: Boolean) {

        }
    })

    override fun getGeoJsonData(): GeoJson {
        return geoJsonData
    }

    override fun observeViewState(owner: LifecycleOwner, onChanged: (GeoJsonViewEvent) -> Unit) {
        viewEvent.observe(owner) {
            onChanged.invoke(it)
        }
    }

    /**
     * Receives geoJsonData after each successful load; nothing is emitted when the repository
     * returns no data or an error is thrown.
     */
    override fun observeGeoJson(owner: LifecycleOwner, onChanged: (GeoJson?) -> Unit) {
        geoJson.observe(owner) {
            onChanged.invoke(it)
        }
    }

    override fun loadGeoJson(server: String, geoJsonId: Int) {

        viewModelScope.launch {

            try {
                // A null payload ends the coroutine quietly, leaving the earlier data and view
                // state unchanged.
                val geoJsonString = withContext(Dispatchers.IO) { geoJsonRepository.get(server, geoJsonId).data } ?: return@launch
                withContext(Dispatchers.IO) {
                    // init runs before buildOverlay so the overlay is built from the newly loaded
                    // string, and both stay off the main thread.
                    geoJsonData.init(geoJsonString, "", -1, -1, -1, null, -1, -1)
                    geoJsonData.buildOverlay()
                }

                /* The GEO json data is loaded, pass it to the main thread for processing. */
                geoJson.value = geoJsonData

                /* Zoom to the geoJSON data as it was just changed. */
                viewEvent.value = GeoJsonViewEvent.ZoomToGeoJsonBounds()
            } catch (e: Exception) {
                // A failure in the fetch, parsing or overlay step is only logged, so observers get
                // neither new data nor a zoom event.
                logger.toError(e)
            }
        }
    }
}
