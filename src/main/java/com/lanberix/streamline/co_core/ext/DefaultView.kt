/*
 * Gson maps the default view constants to the JSON strings "week" and "day".
 */
package com.lanberix.streamline.co_core.ext

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

enum class DefaultView {
    @Expose @SerializedName("week") WEEK,
    @Expose @SerializedName("day") DAY
}
