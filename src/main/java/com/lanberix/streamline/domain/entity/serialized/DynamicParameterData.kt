/*
 * Wraps an optional list of attributes forming one parameter data row.
 */
package com.lanberix.streamline.domain.entity.serialized

data class DynamicParameterData(
    val attributes: List<DynamicParameterDataAttribute>?
)
