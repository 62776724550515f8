/*
 * Holds three nullable parent ids, named field, co and ci, for an offline edit.
 */
package com.lanberix.streamline.domain.entity

data class OfflineEditAttributes(
    val parentFieldId: Int?,
    val parentCoId: Int?,
    val parentCiId: Int?
)
