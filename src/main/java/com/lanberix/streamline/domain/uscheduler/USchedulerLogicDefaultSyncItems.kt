/*
 * Passes an item sync for a date range straight to syncEvents.
 */
package com.lanberix.streamline.domain.uscheduler

import java.util.Date

internal suspend fun USchedulerLogicDefault.syncItems(
    startDate: Date,
    endDate: Date
) = syncEvents(startDate, endDate)
