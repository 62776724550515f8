package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * Utility functions for Drawable operations.
 */
object DrawableUtils {

    /**
     * Extracts a color value from a [Drawable].
     *
     * Handles different [Drawable] types including [ColorDrawable], [BitmapDrawable],
     * and [GradientDrawable] by extracting or sampling the color appropriately.
     *
     * @receiver The drawable to extract color from, can be null
     * @return The ARGB color int, or a default color if extraction fails
     */
    fun Drawable?.getColor(): Int {
        // A null drawable yields a fixed fallback color instead of throwing; unknown drawable
        // types are rendered and sampled.
        return when (this) {
            is ColorDrawable -> color
            is BitmapDrawable -> {
                val bitmap = bitmap
                // Sample center pixel
                bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
            }
            is GradientDrawable -> {
                // Only the first color stop is used. When no colors array is set, a fixed fallback
                // color is returned.
                colors?.firstOrNull() ?: Color.rgb(42, 135, 251)
            }
            null -> 0x7000FF00
            else -> {
                // Convert drawable to bitmap and sample center
                val bitmap = drawableToBitmap(this)
                // This samples the center pixel. For example, a 100x40 bitmap is read at (50, 20).
                val color = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
                if (this !is BitmapDrawable) {
                    // The bitmap was created only for this sample, so it is released right away.
                    bitmap.recycle()
                }
                color
            }
        }
    }

    /**
     * Converts a [Drawable] to a [Bitmap].
     *
     * If the drawable is already a [BitmapDrawable], returns its bitmap directly.
     * Otherwise, creates a new bitmap and draws the drawable onto it.
     *
     * @param drawable The drawable to convert
     * @return A [Bitmap] representation of the drawable
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            // This is the drawable's own bitmap, not a copy, so callers must not recycle it.
            return drawable.bitmap
        }

        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds must be set before drawing, or the drawable paints into whatever bounds it last
        // had.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
