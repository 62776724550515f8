/*
 * Wraps an optional list of alias and value attributes for one parameter data entry.
 */
package com.lanberix.streamline.domain.entity

data class DynamicParameterData(
    val attributes: List<DynamicParameterDataAttribute>?
)
