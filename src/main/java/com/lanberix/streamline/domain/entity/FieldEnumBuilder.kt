/*
 * Builder for FieldEnum that sets only the sub-type beyond the shared base properties.
 */
package com.lanberix.streamline.domain.entity

class FieldEnumBuilder : FieldBaseBuilder<FieldEnum>() {
    override var field: FieldEnum = FieldEnum()

    fun subType(subType: EnumType): FieldEnumBuilder {
        field.subType = subType
        return this
    }

}
