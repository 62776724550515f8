/*
 * Pairs an event id with the server it belongs to.
 */
package com.lanberix.streamline.data.uscheduler

data class USchedulerEventEntity(
    val id: Int,
    val server: String
)
