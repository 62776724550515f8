/*
 * Enum sub-types with integer ids; find maps an id back to its constant.
 */
package com.lanberix.streamline.domain.entity

enum class EnumType(val id: Int) {
    UNKNOWN(0),
    INT(1),
    STRING(2);

    companion object {
        /**
         * Scans all constants in order; any id without a match, such as 5, gives UNKNOWN rather
         * than null.
         */
        fun find(id: Int): EnumType {
            return values().find{ it.id == id } ?: UNKNOWN
        }
    }

}
