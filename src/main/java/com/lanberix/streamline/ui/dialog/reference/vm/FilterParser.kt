/*
 * Turns a custom object's filter string into a list of value conditions.
 */
package com.lanberix.streamline.ui.dialog.reference.vm

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.domain.entity.ValueCondition

interface FilterParser {

    fun getConditions(customObject: CustomObject, filter: String): List<ValueCondition>

}
