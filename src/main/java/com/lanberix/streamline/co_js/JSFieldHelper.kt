/*
 * Converts a field's value into the form scripts use, either as it stands or for a proposed new
 * value set on a clone rather than on the field itself.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import java.util.Date
import kotlin.jvm.JvmStatic

object JSFieldHelper {

    @JvmStatic
    @Throws(CloneNotSupportedException::class)
    fun getValue(field: CField, newValue: Any?): Any? {
        // If the clone is null, the result is null.
        val f = field.clone()
        f?.let {
            COFieldHelper.setNewValue(it, newValue)
            return getValue(it)
        }
        return null
    }

    @JvmStatic
    fun getValue(field: CField): Any? {
        // DATETIME becomes a native date, with a non-Date value passed as null. CONNECTOR_GRAPH
        // uses its script value. Every other type, and a null type, goes through toJS, and a null
        // value stays null.
        return field.type?.let {
            when (it) {
                CFType.DATETIME -> {
                    val date = field.valueBySpecifyType
                    return JSEnvironmentUtils.toNativeDate(date as? Date)
                }
                
                CFType.CONNECTOR_GRAPH -> {
                    return field.valueForJSScript
                }
                
                else -> {
                    return field.valueBySpecifyType?.let { v ->
                        JSEnvironmentUtils.toJS(v)
                    }
                }
            }
        } ?: run {
            return field.valueBySpecifyType?.let { v ->
                JSEnvironmentUtils.toJS(v)
            }
        }
    }
}
