/*
 * One scheduler event: its id, model id, title, server, colours, border width, and start and end
 * times.
 */
package com.lanberix.streamline.domain.uscheduler

import java.util.Date

data class USchedulerEvent(
        val id: Int,
        val model: Int,
        val title: String,
        val server: String,
        val bgColor: String,
        val borderWidth: Int,
        val borderColor: String,
        val sideColor: String,
        val start: Date,
        val end: Date
)
