/*
 * Builder for FieldDefault that adds a type setter, which must be called before the base setters.
 */
package com.lanberix.streamline.domain.entity

class FieldDefaultBuilder : FieldBaseBuilder<FieldDefault>() {
    override var field: FieldDefault = FieldDefault()

    fun type(type: FieldType): FieldDefaultBuilder {
        field.type = type
        return this
    }
}
