package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.ValueCondition

/**
 * Creates the RecordsByConditionsSqlQueryCreator that fits a list of ValueCondition.
 */
interface SqlQueryCreatorFactory {

    /**
     * The creator returned depends on the kinds of conditions in the list.
     */
    fun create(modelId: Int, server: String, conditions: List<ValueCondition>): RecordsByConditionsSqlQueryCreator
}
