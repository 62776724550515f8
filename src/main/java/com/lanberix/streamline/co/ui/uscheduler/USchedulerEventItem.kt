/*
 * Wraps one scheduler event's fields so the WeekView library can display it, turning them into a
 * single `WeekViewEvent` that is built once and reused. The style gets a background colour and a
 * border only when those values are given. The event id is derived from `id`, `model` and
 * `server`, and the start and end dates are copied into `Calendar` objects.
 */
package com.lanberix.streamline.co.ui.uscheduler

import android.graphics.Color
import com.alamkanak.weekview.WeekViewDisplayable
import com.alamkanak.weekview.WeekViewEvent
import java.util.Calendar
import java.util.Date
import org.apache.commons.lang3.builder.HashCodeBuilder

data class USchedulerEventItem(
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
) : WeekViewDisplayable<USchedulerEventItem> {
    /**
     * The lazy delegate builds the event on first access, so `toWeekViewEvent` and the time
     * properties always share the same instance.
     */
    private val event: WeekViewEvent<USchedulerEventItem> by lazy {
        val styleBuilder = WeekViewEvent.Style.Builder()
        // `Color.parseColor` throws on a string it cannot parse, and the event is built during
        // construction, so such a value makes creating the item fail.
        if (bgColor.isNotEmpty()) styleBuilder.setBackgroundColor(Color.parseColor(bgColor))
        // Both conditions are required: for example, width 2 with a blank colour gives no border
        // at all.
        if (borderWidth > 0 && borderColor.isNotBlank()) {
            styleBuilder.setBorderWidth(borderWidth)
            styleBuilder.setBorderColor(Color.parseColor(borderColor))
        }
        val style = styleBuilder.build()
        val startTime = Calendar.getInstance().apply {
            time = start
        }
        val endTime = Calendar.getInstance().apply {
            time = end
        }
        // Hashing the three fields makes items with equal `id` but different `model` or `server`
        // usually get different event ids.
        WeekViewEvent.Builder(this)
            .setId(HashCodeBuilder()
                .append(id)
                .append(model)
                .append(server)
                .build()
                .toInt()
            )
            .setTitle(title)
            .setStartTime(startTime)
            .setEndTime(endTime)
            .setStyle(style)
            .build()
    }

    // Initialising these builds the event right away
    val startTime: Calendar = event.startTime

    val endTime: Calendar = event.endTime

    /**
     * Returns the cached event instead of building a new one.
     */
    override fun toWeekViewEvent(): WeekViewEvent<USchedulerEventItem> {
        return event
    }
}
