/*
 * Initializes geoJsonData from a successful load result and the view arguments. The parent record
 * wrapper is built from the server, instance and instance fields.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.domain.base.LCE

suspend fun GeoJsonViewViewModelImpl.initGeoJsonData(
    result: LCE<*>,
    viewArgs: ViewArgs
) {
    // Throws ClassCastException unless result is an LCE.Success holding a Pair; only the Pair's
    // first string is used.
    @Suppress("UNCHECKED_CAST")
    val geoJsonStringLastUpdated = (result as LCE.Success<*>).data as Pair<String, String?>
    geoJsonData.init(
        geoJson = geoJsonStringLastUpdated.first,
        server = viewArgs.server,
        coId = viewArgs.coId,
        viewId = viewArgs.mapViewId,
        parentRecordId = viewArgs.embeddedRecordId,
        parentRecordWrapper = getRecordWrapper(
            server = viewArgs.server,
            instance = viewArgs.instance,
            instanceFields = viewArgs.instanceFields
        ),
        parentFormId = viewArgs.parentFormId,
        embeddedCoId = viewArgs.embeddedCoId
    )
}
