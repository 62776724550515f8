/*
 * Copies a domain scheduler event's id and server into a storage entity.
 */
package com.lanberix.streamline.data.uscheduler

import com.lanberix.streamline.domain.uscheduler.USchedulerEvent

object USchedulerEventEntityMapper {
    fun from(from: USchedulerEvent): USchedulerEventEntity =
        USchedulerEventEntity(id = from.id, server = from.server)
}
