/*
 * Contract for running actions: init receives a JS environment, view arguments and popup listener;
 * execute runs by record ids or action id; release frees resources.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm.actions

import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ViewArgs

interface FeatureActionsExecutor {
    fun release()
    suspend fun init(jsEnvironment: JSEnvironment, viewArgs: ViewArgs, popupFormListener: PopupFormListener)
    suspend fun execute(ids: RecordIdsPair?)
    suspend fun execute(actionId: Int)
    suspend fun executeMapDrawAction()
}
