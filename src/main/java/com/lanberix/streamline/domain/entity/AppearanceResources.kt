/*
 * Mutable resource settings for model, filter, limit and title, defaulting to nulls and zero.
 */
package com.lanberix.streamline.domain.entity

data class AppearanceResources(
    var model: String? = null,
    var filter: String? = null,
    var limit: Int = 0,
    var title: String? = null,
) {
    companion object {
        /**
         * Uses blank strings rather than nulls and is one shared mutable instance.
         */
        val EMPTY = AppearanceResources(
            model = "",
            filter = "",
            limit = 0,
            title = "",
        )
    }
}
