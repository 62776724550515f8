package com.lanberix.streamline.co_js

import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.AssertCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.Equality
import com.lanberix.streamline.domain.entity.GroupBy
import com.lanberix.streamline.domain.entity.Having
import com.lanberix.streamline.domain.entity.Limit
import com.lanberix.streamline.domain.entity.Nullable
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.Order
import com.lanberix.streamline.domain.entity.OrderByField
import com.lanberix.streamline.domain.entity.Presence
import com.lanberix.streamline.domain.entity.Range
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.RecordsRange
import com.lanberix.streamline.domain.entity.ValueCondition

/**
 * Renders one condition as a single line for logging; a null condition becomes the literal text
 * "null".
 */
private fun toLogString(valueCondition: ValueCondition?): String {
    if (valueCondition == null) return "null"
    return buildString {
        // The when is used as an expression, so without an else it compiles only if every
        // ValueCondition subtype has a branch; a new subtype needs one here. Each branch leaves
        // its last value's quote open, and the trailing append closes it.
        when (valueCondition) {
            is GroupBy -> { append("GroupBy: id '").append(valueCondition.id).append("' and field '").append(valueCondition.fieldName) }
            is Having -> { append("Having: id '").append(valueCondition.id).append("', field '").append(valueCondition.fieldName).append("', operator '").append(valueCondition.operator).append("', value '").append(valueCondition.value) }
            is Limit -> { append("Limit: id '").append(valueCondition.id).append("', limit '").append(valueCondition.limit).append("', offset '").append(valueCondition.offset) }
            is Order -> { append("Order: id '").append(valueCondition.id).append("', asc '").append(valueCondition.asc).append("', isNumber '").append(valueCondition.isNumber) }
            is OrderByField -> { append("OrderByField: id '").append(valueCondition.id).append("', asc '").append(valueCondition.asc).append("', fieldName '").append(valueCondition.fieldName) }
            is RecordsRange -> { append("RecordsRange: id '").append(valueCondition.id).append("', recordsIds '").append(valueCondition.recordsIds.joinToString(",")) }
            is AliasCondition -> { append("AliasCondition: id '").append(valueCondition.id).append("', alias '").append(valueCondition.alias).append("', operator '").append(valueCondition.operator).append("', value '").append(valueCondition.value) }
            is ComplexCondition -> { append("ComplexCondition: id '").append(valueCondition.id).append("', left '").append(toLogString(valueCondition.left)).append("', right '").append(valueCondition.right?.let { toLogString(it) }) }
            is Equality -> { append("Equality: id '").append(valueCondition.id).append("', isNumber '").append(valueCondition.isNumber).append("', value '").append(valueCondition.value) }
            is Nullable -> { append("Nullable: id '").append(valueCondition.id).append("', isNull '").append(valueCondition.isNull) }
            is NullableCondition -> { append("NullableCondition: id '").append(valueCondition.id).append("', alias '").append(valueCondition.alias).append("', isNull '").append(valueCondition.isNull) }
            is Presence -> { append("Presence: id '").append(valueCondition.id).append("', allowNoValue '").append(valueCondition.allowNoValue).append("', values '").append(valueCondition.values.joinToString(",")) }
            is Range -> { append("Range: id '").append(valueCondition.id).append("', isNumber '").append(valueCondition.isNumber).append("', max '").append(valueCondition.max).append("', min '").append(valueCondition.min) }
            is RangeCondition -> { append("RangeCondition: id '").append(valueCondition.id).append("', alias '").append(valueCondition.alias).append("', contains '").append(valueCondition.contains).append("', values '").append(valueCondition.values.joinToString(",")) }
            is AssertCondition -> { append("AssertCondition: id '").append(valueCondition.id).append("', value '").append(valueCondition.value) }
        }.append('\'')
    }
}

/**
 * Puts one line per condition, and the last line also ends with a newline. An empty list gives an
 * empty string.
 */
private fun toLogString(valueConditions: List<ValueCondition>): String = buildString {
    for (condition in valueConditions)
        append(toLogString(condition)).append('\n')
}
