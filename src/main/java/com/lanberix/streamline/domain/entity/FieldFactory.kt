/*
 * Shortcut constructors for the three field kinds. Each one creates a fresh builder, applies only
 * the arguments it is given and returns the builder's field. Anything not passed keeps its class
 * default: id 0, empty strings, onlyDate and multiselect false, and enum sub-type UNKNOWN.
 */
package com.lanberix.streamline.domain.entity

object FieldFactory {
    fun createDate(): FieldDate {
        return FieldDateBuilder().build()
    }

    fun createDate(id: Int, alias: String): FieldDate {
        return FieldDateBuilder().id(id).alias(alias).build()
    }

    fun createDate(id: Int, alias: String, value: String, defaultValue: String): FieldDate {
        return FieldDateBuilder().id(id).alias(alias).value(value).defaultValue(defaultValue).build()
    }

    fun createEnum(): FieldEnum {
        return FieldEnumBuilder().build()
    }

    fun createEnum(id: Int, alias: String): FieldEnum {
        return FieldEnumBuilder().id(id).alias(alias).build()
    }

    fun createDefault(type: FieldType): FieldDefault {
        return FieldDefaultBuilder().type(type).build()
    }

    fun createDefault(id: Int, alias: String, type: FieldType): FieldDefault {
        // type() is called first because id() and alias() return the base builder, which has no
        // type setter.
        return FieldDefaultBuilder().type(type).id(id).alias(alias).build()
    }

    /**
     * No type is passed here, so the returned field's type stays UNKNOWN.
     */
    fun createDefault(id: Int, alias: String, value: String, defaultValue: String): FieldDefault {
        return FieldDefaultBuilder().id(id).alias(alias).value(value).defaultValue(defaultValue).build()
    }
}
