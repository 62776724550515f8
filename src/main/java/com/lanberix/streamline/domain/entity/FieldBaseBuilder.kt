/*
 * Fluent builder around one field instance that the subclass supplies. Each setter writes into
 * that instance and returns the builder. Because these setters return FieldBaseBuilder<T>, a
 * subclass's own setters must come first in a chain.
 */
package com.lanberix.streamline.domain.entity

abstract class FieldBaseBuilder<T> where T: FieldBase {

    protected abstract var field: T

    fun id(id: Int): FieldBaseBuilder<T> {
        field.id = id
        return this
    }

    fun alias(alias: String): FieldBaseBuilder<T> {
        field.alias = alias
        return this
    }

    fun value(value: String): FieldBaseBuilder<T> {
        field.value = value
        return this
    }

    fun defaultValue(defaultValue: String): FieldBaseBuilder<T> {
        field.defaultValue = defaultValue
        return this
    }

    /**
     * Returns the held instance itself, so any setter called afterwards still changes the built
     * object.
     */
    fun build(): T {
        return field
    }
}
