/*
 * Declares a factory that builds a FilterMatcher from a condition string for a server's model id.
 */
package com.lanberix.streamline.domain.helper

interface FilterMatcherCreator {
    fun create(server: String, modelId: Int, condition: String): FilterMatcher
}
