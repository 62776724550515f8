/*
 * Builder for FieldDate that adds an onlyDate setter returning the concrete builder type.
 */
package com.lanberix.streamline.domain.entity

class FieldDateBuilder : FieldBaseBuilder<FieldDate>() {
    override var field: FieldDate = FieldDate()

    fun onlyDate(onlyDate: Boolean): FieldDateBuilder {
        field.onlyDate = onlyDate
        return this
    }

}
