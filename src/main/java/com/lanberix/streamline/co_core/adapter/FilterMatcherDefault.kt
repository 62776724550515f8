/*
 * Tests records against a custom filter condition for one model on one server. The custom object
 * and parsed filter are prepared once, when the matcher is built, and reused on every match call.
 * Each call converts the record and hands the test to CustomFilterHelper.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.utils.CustomFilterHelper
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.mapper.toCustomInstance
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.helper.FilterMatcher

internal class FilterMatcherDefault(
        private val server: String,
        modelId: Int,
        condition: String
) : FilterMatcher {

    /**
     * Declared before customObject because property initializers run in order, and customObject
     * reads this provider during construction.
     */
    val coProvider =
            DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider

    private val customObject = coProvider.getCustomBy(modelId, server)

    private val customFilter = CustomFilter(condition)

    /**
     * The record is converted with toCustomInstance on each call, so the result reflects its
     * current contents.
     */
    override fun match(record: Record): Boolean  {
        return CustomFilterHelper.matchesFilter(
                server,
                customObject,
                customFilter,
                record.toCustomInstance())
    }
}
