/*
 * Tracks the WebView's zoom and shows the reset button only while the scale is away from the first
 * scale it recorded.
 */
package com.lanberix.streamline.ui.fragments.co_report.views

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import com.lanberix.streamline.utils.ViewUtils
import kotlin.math.abs

internal class ScaleSensitiveWebViewClient : WebViewClient() {

    var btnZoom: Button? = null

    private val SCALE_EPSILON = 0.3f
    private val UNDEFINED_SCALE = -1f
    var initialScale = UNDEFINED_SCALE
        private set

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        super.onScaleChanged(view, oldScale, newScale)

        if (!hasInitialScale()) {
            initialScale = oldScale
            ViewUtils.setVisible(btnZoom, true)
            return
        }

        val nearInitialScale = isNearInitialScale(newScale)
        ViewUtils.setVisible(btnZoom, !nearInitialScale)
    }

    /**
     * Scales are positive, so the -1 placeholder means no reference scale has been recorded yet.
     */
    private fun hasInitialScale() = initialScale > 0
    /**
     * With an initial scale of 1.0, a new scale of 1.2 differs by 0.2 and hides the button, while
     * 1.5 differs by 0.5 and shows it.
     */
    private fun isNearInitialScale(scale: Float) = abs(initialScale - scale) < SCALE_EPSILON
}
