/*
 * Builds context menu items: init supplies the environment and arguments, create lists items, has
 * checks whether any exist.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm.actions

import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ViewArgs

interface FeatureContextMenuCreator {
    suspend fun init(jsEnvironment: JSEnvironment, viewArgs: ViewArgs)
    suspend fun create(): List<ContextMenuItem>
    suspend fun has(): Boolean
    fun release()
}
