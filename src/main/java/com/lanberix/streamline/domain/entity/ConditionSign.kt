/*
 * Operators a condition can use: two logical joins and one equality test.
 */
package com.lanberix.streamline.domain.entity

enum class ConditionSign {
    AND,
    OR,
    EQUAL
}
