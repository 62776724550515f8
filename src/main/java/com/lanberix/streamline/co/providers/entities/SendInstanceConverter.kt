/*
 * Rewrites a custom instance's fill parameters in place before it is sent. Only GLOBAL_REFERENCE
 * parameters change: their value is parsed with GlobalReferenceValue and replaced by its JSON.
 */
package com.lanberix.streamline.co.providers.entities

import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.ext.GlobalReferenceValue
import com.lanberix.streamline.co_core.field.CFType

object SendInstanceConverter {

    @JvmStatic
    fun convert(customInstance: CustomInstance): CustomInstance {
        // Mutates the given instance and returns the same object; a null parameter list leaves it
        // unchanged.
        customInstance.fillParameters?.forEach { convertFillParameter(it) }
        return customInstance
    }

    @JvmStatic
    fun convertFillParameter(fillParameter: CustomFillParameter) {
        when (fillParameter.type) {
            CFType.GLOBAL_REFERENCE -> fillParameter.value = convertGlobRefValue(fillParameter.value)
            else -> {
            }
        }
    }

    private fun convertGlobRefValue(value: Any?): String? {
        value ?: return null

        // The value is parsed from its string form; if parse returns null, the parameter's value
        // becomes null.
        val globRefValue = GlobalReferenceValue.parse(value.toString())
        return globRefValue?.toJson()
    }

}
