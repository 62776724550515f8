/*
 * Maps each InstanceStatuses value to the RecordStatus of the same name. Any value not listed
 * falls to NOT_DEFINED, so the mapping never fails.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.InstanceStatuses
import com.lanberix.streamline.domain.entity.RecordStatus

object RecordStatusMapper {

    @JvmStatic
    fun fromInstanceStatuses(from: InstanceStatuses) =
        when (from) {
            InstanceStatuses.SYNCHRONIZED -> RecordStatus.SYNCHRONIZED
            InstanceStatuses.CREATING -> RecordStatus.CREATING
            InstanceStatuses.UPDATING -> RecordStatus.UPDATING
            InstanceStatuses.UPDATING_ON_VIEW -> RecordStatus.UPDATING_ON_VIEW
            InstanceStatuses.NOT_DEFINED -> RecordStatus.NOT_DEFINED
            InstanceStatuses.NEED_SYNC -> RecordStatus.NEED_SYNC
            InstanceStatuses.EDITING -> RecordStatus.EDITING
            InstanceStatuses.DELETING -> RecordStatus.DELETING
            InstanceStatuses.UPDATING_ON_VIEW_ERROR -> RecordStatus.UPDATING_ON_VIEW_ERROR
            else -> RecordStatus.NOT_DEFINED
        }

}
