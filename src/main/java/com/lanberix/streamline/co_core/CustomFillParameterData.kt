package com.lanberix.streamline.co_core

import java.io.Serializable

data class CustomFillParameterData(
    val attributes: List<CustomFillParameterDataAttribute>
): Serializable {
    /**
     * True when there are no attributes. The isNullOrEmpty extension also treats null as empty.
     */
    fun isEmpty(): Boolean {
        return attributes.isEmpty()
    }
}
