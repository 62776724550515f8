/*
 * Sealed value base; concrete subclasses must supply the id from Value.
 */
package com.lanberix.streamline.domain.entity

sealed class ValueCondition: Value
