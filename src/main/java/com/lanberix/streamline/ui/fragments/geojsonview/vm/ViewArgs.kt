/*
 * Immutable bundle of a server, several ids, optional instance data and a view, passed to the init
 * methods of the action executor and context menu creator.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.manager.AndroidView

data class ViewArgs(
    val server: String,
    val coId: Int,
    val cacheCoId: Int,
    val mapViewId: Int,
    val instance: CustomInstance?,
    val instanceFields: List<CField>?,
    val parentFormId: Int,
    val embeddedCoId: Int,
    val embeddedRecordId: Int,
    val view: AndroidView,
)
