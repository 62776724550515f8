/*
 * Contract for loading scheduler events from a server within a date range, merging one main source
 * with any number of sub-sources into a single list.
 */
package com.lanberix.streamline.domain.uscheduler.eventsRetriever

import com.lanberix.streamline.domain.uscheduler.USchedulerEvent
import com.lanberix.streamline.domain.uscheduler.USchedulerSourceDefault
import java.util.Date

interface USchedulerEventsRetriever {
    suspend fun getEvents(
        server: String,
        mainSourceArg: USchedulerSourceDefault,
        subSourcesArg: List<USchedulerSourceDefault>,
        startDate: Date,
        endDate: Date
    ): List<USchedulerEvent>
}
