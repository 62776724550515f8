package com.lanberix.streamline.co.presenter.quick_search

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.domain.entity.AssertCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.ui.dialog.reference.vm.FilterParserImpl as WhereFilterParser

/**
 * A view filter or qualifier (the where part, e.g. "status = 2 AND name LIKE abc") as one
 * condition: the parsed conditions chained with AND, left-nested ((a AND b) AND c). An empty or
 * null filter gives a condition that is always true.
 */
class FilterParserImpl : FilterParser {

    private val whereParser = WhereFilterParser()

    override fun getConditions(customObject: CustomObject, filter: String?): ValueCondition {
        if (filter.isNullOrBlank()) return AssertCondition(0, true)
        val conditions = whereParser.getConditions(customObject, filter)
        if (conditions.isEmpty()) return AssertCondition(0, true)
        var condition = conditions[0]
        for (i in 1 until conditions.size) {
            condition = ComplexCondition(0, condition, ConditionSign.AND, conditions[i])
        }
        return condition
    }
}
