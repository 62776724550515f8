/*
 * The last database operation, stored as a byte. Each value is a distinct power of two, except
 * Init, which is zero.
 */
package com.lanberix.streamline.co_core.field

enum class LastDbOperation(val value: Byte) {
    Init(0),
    Create(1),
    Update(2),
    Delete(4),
    MassCreate(8),
    MassUpdate(16),
    MassDelete(32);

    companion object {
        /**
         * An unknown byte, including a combination such as 3, maps to Init.
         */
        private val map = LastDbOperation.values().associateBy(LastDbOperation::value)

        @JvmStatic
        fun fromByte(type: Byte): LastDbOperation {
            return map[type] ?: Init
        }
    }
}
