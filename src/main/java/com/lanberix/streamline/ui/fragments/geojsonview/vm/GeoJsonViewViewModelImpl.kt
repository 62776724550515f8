package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.domain.js.EnvironmentTarget
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.PopupFormListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GeoJsonViewViewModelImpl():PopupFormListener, CoroutineScope {

    fun addPoint(latitude: Double, longitude: Double) {
        launch {
            progressShadow.value = true
            setAction(MapDrawAction.NEW)
            // The point is added and the legend rebuilt off the calling dispatcher. Observers see
            // neither until both finish.
            withContext(Dispatchers.IO) {
                geoJsonData.addPoint(latitude, longitude)
                legendData = legendParser.parse(geoJsonData.geoJsonObj)
            }
            // These values are set after withContext returns, so they are published on the scope's
            // own dispatcher, not on IO.
            geoJson.value = geoJsonData
            legend.value = legendData
            executeMapDrawAction()
            progressShadow.value = false
        }
    }

    fun deleteSelectedFeature() {
        launch {
            progressShadow.value = true
            setAction(MapDrawAction.DELETE)
            withContext(Dispatchers.IO) {
                geoJsonData.removeSelected()
                legendData = legendParser.parse(geoJsonData.geoJsonObj)
            }
            // The selected feature is gone, so the trash and context menu are switched off.
            trashEnabled.value = false
            contextMenuAvailable.value = false
            geoJson.value = geoJsonData
            legend.value = legendData
            executeMapDrawAction()
            progressShadow.value = false
        }
    }

    suspend fun fillContext(viewArgs: ViewArgs) {
        // The caller resumes only after the environment is built and all three receivers are
        // initialised.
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
}
