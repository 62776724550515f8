/*
 * Read-only contract for fields: id, alias, current and default values as strings, and a type.
 */
package com.lanberix.streamline.domain.entity

interface Field {
    val id: Int
    val alias: String
    val value: String
    val defaultValue: String
    val type: FieldType
}
