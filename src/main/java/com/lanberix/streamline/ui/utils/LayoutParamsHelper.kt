/*
 * Builds FrameLayout and LinearLayout params from sizes and margins given in dp, converting them
 * to pixels through DensityConverter. Overloads delegate downward: the single-margin form expands
 * to four equal margins, and the four-margin forms first build bare params and then set the
 * converted margins. Width and height pass through getSize so the MATCH_PARENT and WRAP_CONTENT
 * constants survive, while margins always go straight through dp.
 */
package com.lanberix.streamline.ui.utils

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout.LayoutParams
import android.widget.LinearLayout
import com.lanberix.streamline.ui.utils.DensityConverter.dp

object LayoutParamsHelper {
    const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT

    const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT

    @JvmStatic
    fun createFrame(context: Context, width: Int, height: Int): LayoutParams {
        // Passes gravity 0, which is Gravity.NO_GRAVITY.
        return createFrame(context, width, height, 0)
    }

    @JvmStatic
    fun createFrame(context: Context, width: Int, height: Int, gravity: Int): LayoutParams {
        return LayoutParams(getSize(context, width), getSize(context, height), gravity)
    }

    @JvmStatic
    fun createFrame(context: Context, width: Int, height: Int, gravity: Int, margin: Int): LayoutParams {
        return createFrame(context, width, height, gravity, margin, margin, margin, margin)
    }

    @JvmStatic
    fun createFrame(context: Context, width: Int, height: Int, gravity: Int, leftMargin: Int, topMargin: Int, rightMargin: Int, bottomMargin: Int): LayoutParams {
        val params = createFrame(context, width, height, gravity)

        // Margins skip getSize and are converted directly, so a margin of 8 at density 2.0 becomes
        // 16 px.
        params.setMargins(dp(context, leftMargin), dp(context, topMargin), dp(context, rightMargin), dp(context, bottomMargin))

        return params
    }

    @JvmStatic
    fun createLinear(context: Context, width: Int, height: Int): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(getSize(context, width), getSize(context, height))
    }

    @JvmStatic
    fun createLinear(context: Context,
                     width: Int,
                     height: Int,
                     leftMargin: Int,
                     topMargin: Int,
                     rightMargin: Int,
                     bottomMargin: Int): LinearLayout.LayoutParams {
        val params = createLinear(context, width, height)

        params.setMargins(dp(context, leftMargin), dp(context, topMargin), dp(context, rightMargin), dp(context, bottomMargin))

        return params
    }

    // Negative sizes are MATCH_PARENT / WRAP_CONTENT and are passed through unchanged.
    private fun getSize(context: Context, size: Int): Int {
        // Zero is not negative, so it goes through dp and stays 0 px; a width of 100 at density
        // 3.0 becomes 300 px.
        return if (size < 0) {
            size
        } else dp(context, size)
    }
}
