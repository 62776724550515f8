// Stand-in for android-week-view's com.alamkanak.weekview.WeekViewEvent (the generic WeekView<T>
// API), which no registry here serves: an event's id, title, times, style and the item it shows.
package com.alamkanak.weekview

import java.util.Calendar

class WeekViewEvent<T> internal constructor(
    val id: Long,
    val title: CharSequence,
    val startTime: Calendar,
    val endTime: Calendar,
    val style: Style,
    val data: T
) {

    class Style internal constructor(
        val backgroundColor: Int?,
        val borderWidth: Int,
        val borderColor: Int?
    ) {
        class Builder {
            private var backgroundColor: Int? = null
            private var borderWidth: Int = 0
            private var borderColor: Int? = null

            fun setBackgroundColor(color: Int): Builder = apply { backgroundColor = color }

            fun setBorderWidth(width: Int): Builder = apply { borderWidth = width }

            fun setBorderColor(color: Int): Builder = apply { borderColor = color }

            fun build(): Style = Style(backgroundColor, borderWidth, borderColor)
        }
    }

    class Builder<T>(private val data: T) {
        private var id: Long = 0L
        private var title: CharSequence = ""
        private var startTime: Calendar? = null
        private var endTime: Calendar? = null
        private var style: Style = Style.Builder().build()

        fun setId(id: Long): Builder<T> = apply { this.id = id }

        fun setId(id: Int): Builder<T> = apply { this.id = id.toLong() }

        fun setTitle(title: CharSequence?): Builder<T> = apply { this.title = title ?: "" }

        fun setStartTime(startTime: Calendar): Builder<T> = apply { this.startTime = startTime }

        fun setEndTime(endTime: Calendar): Builder<T> = apply { this.endTime = endTime }

        fun setStyle(style: Style): Builder<T> = apply { this.style = style }

        /** An event needs its start and end times. */
        fun build(): WeekViewEvent<T> {
            val start = checkNotNull(startTime) { "startTime is not set" }
            val end = checkNotNull(endTime) { "endTime is not set" }
            return WeekViewEvent(id, title, start, end, style, data)
        }
    }
}
