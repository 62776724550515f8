package com.lanberix.streamline.domain.entity

enum class AttachmentStatus(val id: Int) {
    SYNC(0),
    CREATE(1),
    DELETE(2);
    companion object {
        /**
         * Lookup is by id, not ordinal; a duplicate id would hide the earlier entry.
         */
        private val map = values().associateBy(AttachmentStatus::id)
        // Unknown ids fall back to SYNC; a null id stays null.
        fun fromInt(type: Int?) = if (type == null) null else map[type] ?: SYNC
    }
}
