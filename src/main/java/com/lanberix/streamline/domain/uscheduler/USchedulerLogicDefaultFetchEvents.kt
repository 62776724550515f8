/*
 * Loads events between two dates for the logic's server, main source and sub-sources.
 */
package com.lanberix.streamline.domain.uscheduler

import java.util.Date

internal suspend fun USchedulerLogicDefault.fetchEvents(
    startDate: Date,
    endDate: Date
) = eventsRetriever.getEvents(
    server,
    mainSource,
    subSources,
    startDate,
    endDate
)
