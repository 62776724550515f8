/*
 * Builds a FilterMatcherDefault from a server, model id and condition string, passing all three
 * through unchanged.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.streamline.domain.helper.FilterMatcher
import com.lanberix.streamline.domain.helper.FilterMatcherCreator

class FilterMatcherCreatorDefault : FilterMatcherCreator {

    override fun create(server: String, modelId: Int, condition: String): FilterMatcher {
        return FilterMatcherDefault(server, modelId, condition)
    }
}
