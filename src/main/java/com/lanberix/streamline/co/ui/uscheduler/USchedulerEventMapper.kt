/*
 * Converts a UI item back into a domain event by passing the same fields positionally, so their
 * order must match the domain constructor.
 */
package com.lanberix.streamline.co.ui.uscheduler

import com.lanberix.streamline.domain.uscheduler.USchedulerEvent

object USchedulerEventMapper {
    fun from(from: USchedulerEventItem): USchedulerEvent {
        return from.run {
            USchedulerEvent(
                id,
                model,
                title,
                server,
                bgColor,
                borderWidth,
                borderColor,
                sideColor,
                start,
                end
            )
        }
    }
}
