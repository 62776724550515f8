/*
 * Runs the chosen context-menu action on the IO dispatcher, showing the progress shadow while it
 * executes.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GeoJsonViewViewModelImpl.runSelectContextMenuItem(id: Int) {
    progressShadow.value = true
    withContext(Dispatchers.IO) {
        featureActionsExecutor.execute(id)
    }
    progressShadow.value = false
}
