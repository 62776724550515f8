/*
 * Wraps the list of field ids for an appearance resource.
 */
package com.lanberix.streamline.domain.entity

data class AppearanceResource(
    val fieldIds: List<Long>,
) {
    companion object {
        val EMPTY = AppearanceResource(fieldIds = emptyList())
    }
}
