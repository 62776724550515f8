/*
 * Converts dp values to pixels by multiplying them by the display density; Int and Float inputs
 * are widened to Double first.
 */
package com.lanberix.streamline.ui.utils

import android.content.Context
import kotlin.math.ceil

object DensityConverter {

    @JvmStatic
    fun dp(context: Context, value: Int): Int = dp(context, value.toDouble())

    @JvmStatic
    fun dp(context: Context, value: Float): Int = dp(context, value.toDouble())

    @JvmStatic
    fun dp(context: Context, value: Double): Int {
        // Rounds up, so 3 dp at density 1.5 gives 4.5 and returns 5 px.
        return ceil(context.resources.displayMetrics.density * value).toInt()
    }
}
