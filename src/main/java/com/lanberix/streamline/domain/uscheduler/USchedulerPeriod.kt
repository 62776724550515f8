/*
 * Viewing periods whose ordinals are stored as preferences, so reordering changes meaning.
 */
package com.lanberix.streamline.domain.uscheduler

enum class USchedulerPeriod { DAY, THREE_DAYS, WEEK }
