/*
 * Enum-typed field with a multiselect flag, false by default, and a sub-type that starts as
 * UNKNOWN.
 */
package com.lanberix.streamline.domain.entity

class FieldEnum : FieldBase() {
    override var id: Int = 0
    override var alias: String = ""
    override var value: String = ""
    override var defaultValue: String = ""
    override val type = FieldType.ENUM
    var multiselect: Boolean = false
    var subType: EnumType = EnumType.UNKNOWN

}
