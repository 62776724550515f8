/*
 * Optional parent identifiers carried by an offline edit; any of them may be null.
 */
package com.lanberix.streamline.domain.entity.serialized

data class OfflineEditAttributes(
    val parentFieldId: Int?,
    val parentCoId: Int?,
    val parentCiId: Int?
)
