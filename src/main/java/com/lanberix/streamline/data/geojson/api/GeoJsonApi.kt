/*
 * Fetches a GeoJSON response from a named server, wrapped in LCE.
 */
package com.lanberix.streamline.data.geojson.api

import com.lanberix.streamline.domain.base.LCE

interface GeoJsonApi {
    suspend fun geoJson(server: String, params: GeoJsonRequestParams): LCE<GeoJsonResponse>
}
