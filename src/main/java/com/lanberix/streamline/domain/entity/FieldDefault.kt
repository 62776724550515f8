/*
 * Field whose type is writable, so one class can carry any FieldType. It starts with id 0, empty
 * strings and type UNKNOWN. The secondary constructor overwrites all five of these after the
 * no-argument constructor has set them.
 */
package com.lanberix.streamline.domain.entity

class FieldDefault() : FieldBase() {
    override var id: Int = 0
    override var alias: String = ""
    override var value: String = ""
    override var defaultValue: String = ""
    override var type: FieldType = FieldType.UNKNOWN

    constructor(id: Int, alias: String, value: String, defaultValue: String, type: FieldType) : this() {
        this.id = id
        this.alias = alias
        this.value = value
        this.defaultValue = defaultValue
        this.type = type
    }

}
