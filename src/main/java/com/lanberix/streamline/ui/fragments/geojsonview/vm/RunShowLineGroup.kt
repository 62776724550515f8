/*
 * Shows the line group identified by the pair's two attribute strings.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import kotlin.Pair

suspend fun GeoJsonViewViewModelImpl.runShowLineGroup(groupAttrs: Pair<String, String>) {
    geoJsonData.showGroup(groupAttrs.first, groupAttrs.second)
}
