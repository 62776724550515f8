/*
 * Shows report HTML in a WebView with pinch zoom, plus a floating button that restores the default
 * zoom. update stores the item's listener and HTML, prefixes a viewport tag and loads the page.
 * Page script can call the exposed JavaScriptCallback, which forwards tooltip clicks to the
 * current listener. The button lives in this view, but ScaleSensitiveWebViewClient shows or hides
 * it, and receives it through the btnZoom property.
 */
package com.lanberix.streamline.ui.fragments.co_report.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout

import com.lanberix.streamline.R
import com.lanberix.streamline.ui.fragments.co_report.COReportEventsListener
import com.lanberix.streamline.ui.fragments.co_report.COReportEventsListenerIgnored
import com.lanberix.streamline.ui.fragments.co_report.COReportTableItem
import com.lanberix.streamline.ui.utils.LayoutParamsHelper

class COReportTableView : FrameLayout {

    /**
     * Global name for the callback object in page JavaScript, so scripts call
     * AndroidCallback.onTooltipClick(url).
     */
    private val ANDROID_CALLBACK_OBJ = "AndroidCallback"
    /**
     * Prepended to every loaded page so content starts at scale 1 and the user may zoom up to
     * twice that.
     */
    private val SCALE_META = "<meta name=\"viewport\" content=\"initial-scale=1, maximum-scale=2, user-scalable=yes\">"

    private lateinit var webView: WebView
    /**
     * Backed by the client rather than a field, so the client that sees scale changes can toggle
     * this same button.
     */
    private var btnZoom: Button?
        get() = scaleSensitiveWebViewClient.btnZoom
        set(value) {
            scaleSensitiveWebViewClient.btnZoom = value
        }
    /**
     * Until update runs, tooltip clicks go to this listener, which ignores them.
     */
    private var eventsListener: COReportEventsListener = COReportEventsListenerIgnored
    private val scaleSensitiveWebViewClient = ScaleSensitiveWebViewClient()
    private var html = ""

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * This runs after the property initializers above, so the client already exists when the
     * button is handed to it. The WebView is added first so the later-added button draws on top of
     * it.
     */
    init {
        addWebView()
        addResetZoomButton()
    }

    private fun addWebView() {
        webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            addJavascriptInterface(JavaScriptCallback(), ANDROID_CALLBACK_OBJ)
            webViewClient = scaleSensitiveWebViewClient
        }

        val layoutParams = LayoutParamsHelper.createFrame(context, MATCH_PARENT, MATCH_PARENT)
        addView(webView, layoutParams)
    }

    private fun addResetZoomButton() {
        btnZoom = createResetZoomButton()

        val layoutParams = LayoutParamsHelper.createFrame(context, WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.TOP, 12)
        addView(btnZoom, layoutParams)
    }

    private fun createResetZoomButton() = Button(context, null, android.R.attr.borderlessButtonStyle).apply {
        setText(R.string.co_report_fragment__reset_zoom)
        visibility = View.GONE
        isAllCaps = false
        textSize = 12f
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(30, 30, 30, 30)
        background = createResetButtonBackground()
        setTextColor(Color.DKGRAY)
        setOnClickListener(::onResetZoomClick)
    }

    private fun createResetButtonBackground(): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(0xfff7f7f7.toInt())
        cornerRadius = 8f
        setStroke(3, Color.LTGRAY)
    }

    private fun onResetZoomClick(view: View) {
        // Toggling overview mode and reloading the page resets the zoom level
        webView.settings.loadWithOverviewMode = false
        webView.settings.loadWithOverviewMode = true
        // Uses the html kept by update, so the same page is reloaded with its viewport tag still
        // in place.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun update(model: COReportTableItem) {
        eventsListener = model.eventsListener
        html = SCALE_META + model.html
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private inner class JavaScriptCallback {
        @JavascriptInterface
        fun onTooltipClick(url: String) {
            eventsListener.onTableTooltipClick(url)
        }
    }
}
