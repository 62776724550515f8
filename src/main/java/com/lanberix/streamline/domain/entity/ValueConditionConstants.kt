/*
 * Shared text tokens for equality and for joining conditions with AND or OR.
 */
package com.lanberix.streamline.domain.entity

object ValueConditionConstants {
    const val EQUAL_SIGN = "="
    const val AND_SIGN   = "AND"
    const val OR_SIGN    = "OR"
}
