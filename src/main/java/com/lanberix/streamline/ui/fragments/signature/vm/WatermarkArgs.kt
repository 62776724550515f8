/*
 * Bundles the watermark settings, from angle and opacity to color and text, into one value.
 */
package com.lanberix.streamline.ui.fragments.signature.vm

data class WatermarkArgs(
    val enable: Boolean,
    val angle: Float,
    val fontSize: Float,
    val distance: Float,
    val opacity: Float,
    val color: String,
    val text: String
)
