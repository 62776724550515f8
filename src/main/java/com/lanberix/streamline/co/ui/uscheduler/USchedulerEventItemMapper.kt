/*
 * Converts domain scheduler events into UI items field by field, passing them positionally in
 * constructor order. The list overload keeps the input order.
 */
package com.lanberix.streamline.co.ui.uscheduler

import com.lanberix.streamline.domain.uscheduler.USchedulerEvent

object USchedulerEventItemMapper {
    /**
     * An empty list gives an empty list.
     */
    fun from(from: List<USchedulerEvent>): List<USchedulerEventItem> {
        return from.map { from(it) }
    }

    fun from(from: USchedulerEvent): USchedulerEventItem {
        return from.run {
            USchedulerEventItem(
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
