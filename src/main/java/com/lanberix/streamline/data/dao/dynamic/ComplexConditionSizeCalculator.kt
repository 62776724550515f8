/*
 * Counts the leaf conditions in a ComplexCondition tree by recursing into both branches.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.Equality
import com.lanberix.streamline.domain.entity.Nullable
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.Presence
import com.lanberix.streamline.domain.entity.Range
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.ValueCondition

internal object ComplexConditionSizeCalculator {

    /**
     * Adds the count of the left branch to that of the optional right branch; for (A, (B, null))
     * with A and B both Equality leaves, the result is 2.
     */
    fun getCount(condition: ComplexCondition): Int {
        var count = getCount(condition.left)
        condition.right?.let {
            count += getCount(it)
        }
        return count
    }

    /**
     * Each listed leaf type counts once, a nested ComplexCondition recurses, and any other
     * ValueCondition subtype counts as 0.
     */
    private fun getCount(condition: ValueCondition): Int {
        return when (condition) {
            is ComplexCondition -> getCount(condition)
            is AliasCondition,
            is RangeCondition,
            is NullableCondition,
            is Range,
            is Nullable,
            is Equality,
            is Presence -> 1
            else -> 0
        }
    }
}
