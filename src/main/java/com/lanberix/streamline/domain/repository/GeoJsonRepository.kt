/*
 * Fetches GeoJSON text by server and numeric id, wrapped in LCE; the text may be null.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.domain.base.LCE

interface GeoJsonRepository {
    suspend fun get(server: String, id: Int): LCE<String?>
}
