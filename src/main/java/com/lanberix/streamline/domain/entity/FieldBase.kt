/*
 * Makes id, alias and both values writable so that builders can fill them in; type stays
 * read-only.
 */
package com.lanberix.streamline.domain.entity

abstract class FieldBase : Field {
    abstract override var id: Int
    abstract override var alias: String
    abstract override var value: String
    abstract override var defaultValue: String
    abstract override val type: FieldType
}
