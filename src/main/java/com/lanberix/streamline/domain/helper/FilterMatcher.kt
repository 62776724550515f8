/*
 * Declares a predicate that decides whether a single Record passes a filter.
 */
package com.lanberix.streamline.domain.helper

import com.lanberix.streamline.domain.entity.Record

interface FilterMatcher {
    fun match(record: Record): Boolean
}
