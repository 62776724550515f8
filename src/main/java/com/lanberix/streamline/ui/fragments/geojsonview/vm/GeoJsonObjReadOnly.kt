/*
 * Read-only view of the model's feature, group and section lists and appearance options.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.JsonObject

interface GeoJsonObjReadOnly {
    val features: List<JsonObject>
    val groups: List<JsonObject>
    val sections: List<JsonObject>
    val options: AppearanceOptions?
}
