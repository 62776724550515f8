/*
 * Record states, each tied to a fixed integer id for lookup.
 */
package com.lanberix.streamline.domain.entity

enum class RecordStatus(val id: Int) {
    NOT_DEFINED(0),
    NEED_SYNC(1),
    SYNCHRONIZED(2),
    UPDATING(3),
    EDITING(4),
    CREATING(5),
    DELETING(6),
    UPDATING_ON_VIEW(7),
    UPDATING_ON_VIEW_ERROR(8);

    companion object {
        private val map = values().associateBy(RecordStatus::id)
        /**
         * Any id without an entry, such as 42 or -1, returns NOT_DEFINED instead of throwing.
         */
        fun fromInt(type: Int) = map[type] ?: NOT_DEFINED
    }
}
