/*
 * Pairs an optional edit kind with an optional StatusException and optional parent identifiers.
 */
package com.lanberix.streamline.domain.entity

data class OfflineEdit(
    val type: OfflineEditType?,
    val exception: StatusException?,
    val attributes: OfflineEditAttributes?
)
