package com.lanberix.streamline.domain.usecase

import java.util.Date

/**
 * One record's script job, with interval in milliseconds.
 */
data class JsPeriodicTask(
    val id: Int,
    val server: String,
    val script: String,
    val start: Date,
    val interval: Long,
    val hash: Long
)
