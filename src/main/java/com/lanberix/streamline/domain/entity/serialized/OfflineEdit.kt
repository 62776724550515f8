/*
 * Describes an offline edit by kind, optional status exception and parent attributes; every field
 * is nullable.
 */
package com.lanberix.streamline.domain.entity.serialized

import com.lanberix.streamline.domain.entity.StatusException

data class OfflineEdit(
    val type: OfflineEditType?,
    val exception: StatusException?,
    val attributes: OfflineEditAttributes?,
)
