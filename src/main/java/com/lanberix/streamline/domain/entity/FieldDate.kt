/*
 * Date-time field whose type is fixed to DATETIME, with all values empty and onlyDate false by
 * default.
 */
package com.lanberix.streamline.domain.entity

class FieldDate : FieldBase() {
    override var id: Int = 0
    override var alias: String = ""
    override var value: String = ""
    override var defaultValue: String = ""
    override val type = FieldType.DATETIME
    var onlyDate: Boolean = false

}
