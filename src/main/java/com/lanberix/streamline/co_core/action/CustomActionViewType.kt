package com.lanberix.streamline.co_core.action

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CustomActionViewType : Serializable {
    @Expose
    @SerializedName("grid")
    var grid = false

    @Expose
    @SerializedName("map")
    var map = false

    @Expose
    @SerializedName("card")
    var card = false

    @Expose
    @SerializedName("calendar")
    var calendar = false

    @Expose
    @SerializedName("chart")
    var chart = false

    /***
     * Returns true if to contain the compared view type in our version.
     * @param c The compared view type.
     * @return If the compared saved view type can be included in our version.
     */
    operator fun contains(c: CustomActionViewType?): Boolean {
        // Every type set here must also be set in c, which may set more. For example, grid here is
        // contained in c with grid and map, but not in c with map alone. A null c is never
        // contained.
        return if (c == null) {
            false
        } else {
            (!grid || c.grid) && (!map || c.map) && (!card || c.card) && (!calendar || c.calendar) && (!chart || c.chart)
        }
    }

    /**
     * Equal only when all five flags match. Keep this in step with hashCode and contains.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomActionViewType) return false
        val that = other
        return if (grid != that.grid) false else if (map != that.map) false else if (card != that.card) false else if (calendar != that.calendar) false else chart == that.chart
    }

    /**
     * Uses the same five flags as equals.
     */
    override fun hashCode(): Int {
        var result = grid.hashCode()
        result = result * 31 + map.hashCode()
        result = result * 31 + card.hashCode()
        result = result * 31 + calendar.hashCode()
        result = result * 31 + chart.hashCode()
        return result
    }
}
