/*
 * Walks a ComplexCondition tree breadth-first and yields only its leaf conditions, expanding each
 * composite node into its left and optional right child on a shared queue.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ValueCondition

class ComplexConditionIterator(condition: ComplexCondition) : Iterator<ValueCondition> {
    private val queue = mutableListOf<ValueCondition>()

    init {
        queue.add(condition)
    }

    override fun hasNext(): Boolean = queue.isNotEmpty()

    /**
     * Composites are dropped after their children are queued, so for a root (A, (B, C)) the calls
     * return A, then B, then C.
     */
    override fun next(): ValueCondition {
        while (true) {
            val node = queue.removeAt(0)
            when (val condition = pushLeaves(node)) {
                null -> continue
                else -> return condition
            }
        }
    }

    private fun pushLeaves(condition: ValueCondition): ValueCondition? {
        return when (condition) {
            !is ComplexCondition -> condition
            else -> {
                queue.add(condition.left)
                condition.right?.let { queue.add(it) }
                null
            }
        }
    }
}
