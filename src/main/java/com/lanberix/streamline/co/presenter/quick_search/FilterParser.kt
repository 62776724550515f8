/*
 * Builds a ValueCondition for a custom object from an optional filter string.
 */
package com.lanberix.streamline.co.presenter.quick_search

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.domain.entity.ValueCondition

interface FilterParser {
    fun getConditions(customObject: CustomObject, filter: String?): ValueCondition
}
