/*
 * Declares what a map field screen needs: loading GeoJSON by server and id, reading the loaded
 * data, and lifecycle-bound subscriptions to both the data and one-off drawing events.
 */
package com.lanberix.streamline.ui.fragments.geojsonfield.vm

import androidx.lifecycle.LifecycleOwner

import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.base.MvvmViewModel
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJson
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonViewEvent

abstract class GeoJsonFieldViewModel(l10n: L10NProvider, navigationManager: NavigationManager) : MvvmViewModel(l10n, navigationManager) {

    abstract fun getGeoJsonData(): GeoJson

    /**
     * Loading is asynchronous, and results reach callers only through the two observe methods
     * below.
     */
    abstract fun loadGeoJson(server: String, geoJsonId: Int)

    /* Map drawing events. */
    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (GeoJsonViewEvent) -> Unit)
    abstract fun observeGeoJson(owner: LifecycleOwner, onChanged: (GeoJson?) -> Unit)
}
