/*
 * Translates a domain record status into the core instance status of the same name, so that status
 * values can pass from the domain layer to the core layer.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.InstanceStatuses
import com.lanberix.streamline.domain.entity.RecordStatus

object InstanceStatusesMapper {
    fun fromRecordStatus(from: RecordStatus): InstanceStatuses = when (from) {
        RecordStatus.SYNCHRONIZED -> {
            InstanceStatuses.SYNCHRONIZED
        }
        RecordStatus.CREATING -> {
            InstanceStatuses.CREATING
        }
        RecordStatus.UPDATING -> {
            InstanceStatuses.UPDATING
        }
        RecordStatus.UPDATING_ON_VIEW -> {
            InstanceStatuses.UPDATING_ON_VIEW
        }
        RecordStatus.NOT_DEFINED -> {
            InstanceStatuses.NOT_DEFINED
        }
        RecordStatus.NEED_SYNC -> {
            InstanceStatuses.NEED_SYNC
        }
        RecordStatus.EDITING -> {
            InstanceStatuses.EDITING
        }
        RecordStatus.DELETING -> {
            InstanceStatuses.DELETING
        }
        RecordStatus.UPDATING_ON_VIEW_ERROR -> {
            InstanceStatuses.UPDATING_ON_VIEW_ERROR
        }

        else -> {
            // Any other RecordStatus constant falls back to NOT_DEFINED, so the when expression
            // stays exhaustive without listing every value.
            InstanceStatuses.NOT_DEFINED
        }
    }
}
