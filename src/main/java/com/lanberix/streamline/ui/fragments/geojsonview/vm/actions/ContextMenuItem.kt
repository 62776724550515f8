/*
 * Menu entry holding an action's id and its display name.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm.actions

data class ContextMenuItem(val id: Int, val name: String)
