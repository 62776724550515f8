/*
 * Shows a chart by wrapping its JSON in an HTML page that loads chart scripts from the app assets,
 * then passes taps on tooltip links back to the item's events listener. update builds the page
 * with makeIndexHtml, installs a GraphWebClient bound to the current item, and loads the page. The
 * client checks each navigation: a URL that COReportTooltipHelper accepts as a tooltip goes to the
 * listener and is cancelled, while any other URL loads as usual.
 */
package com.lanberix.streamline.ui.fragments.co_report.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lanberix.streamline.domain.co_report.COReportTooltipHelper
import com.lanberix.streamline.ui.fragments.co_report.COReportGraphItem

class COReportGraphView : WebView {
    constructor(context: Context)
            : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        init()
    }

    private fun init() {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        isVerticalScrollBarEnabled = true
        isHorizontalScrollBarEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        // The page builds the chart in its inline script, so nothing renders without JavaScript.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // This later assignment overrides the true set above, so the wide viewport ends up off.
        settings.useWideViewPort = false
    }

    fun update(item: COReportGraphItem) {
        val html = makeIndexHtml(item.json)
        // The client is replaced on each update, before loading, so tooltip clicks from the new
        // page reach the listener of the item just shown.
        webViewClient = GraphWebClient(item)
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "")
        // Clears the will-not-draw flag so the view's own drawing pass runs.
        setWillNotDraw(false)
    }

    class GraphWebClient(private val item: COReportGraphItem) : WebViewClient() {

        /**
         * Older string-based callback; returning true cancels the navigation, which happens only
         * for tooltip URLs.
         */
        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val isTooltip = url != null && isTooltipUrl(url)
            if (isTooltip) {
                handleTooltipClick(url!!)
            }
            return isTooltip
        }

        /**
         * Newer request-based callback; a null request or URL returns false, so the WebView
         * handles the load itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString()
            return if (url != null) {
                val isTooltip = isTooltipUrl(url)
                if (isTooltip) {
                    handleTooltipClick(url)
                }
                isTooltip
            } else {
                false
            }
        }

        private fun isTooltipUrl(url: String) = COReportTooltipHelper.isTooltip(url)

        private fun handleTooltipClick(url: String) {
            item.eventsListener.onHighChartTooltipClick(url)
        }
    }

    companion object {
        /**
         * Keeps JSON text from ending or altering the surrounding script element: a string holding
         * "</script>" becomes "<\/script>", which JavaScript still reads as the same characters
         * inside a string literal.
         */
        private fun escapeForScriptBlock(json: String): String {
            return json.replace("</", "<\\/").replace("<!--", "<\\!--")
        }

        fun makeIndexHtml(json: String): String {
            val scriptJson = escapeForScriptBlock(json)
            // The JSON is inlined as a JavaScript expression, so it must be a valid object
            // literal. The script clears any fixed chart size so the chart fills the container and
            // creates a legend if there is none. A vertical legend that is not centred is limited
            // to a third of the width. A centred one gets 16 px symbols, 8 px margins and a
            // maximum height of 6*16 + 4*8 = 128. The tooltip is rebuilt by CustomTooltip before
            // the chart is created and adjusted again afterwards.
            return """<html>
   <body>
      <script src='file:///android_asset/highcharts/js/highcharts.js'></script>
      <script src='file:///android_asset/highcharts/js/highcharts-more.js'></script>
      <script src='file:///android_asset/highcharts/js/solid-gauge.js'></script>
      <script src='file:///android_asset/highcharts/js/exporting.js'></script>
      <script src='file:///android_asset/highcharts/js/export-data.js'></script>
      <script src='file:///android_asset/highcharts/js/accessibility.js'></script>
      <script src='file:///android_asset/highcharts/js/tooltip.js'></script>
      <div id='container', style='height: 100%; min-height: 100%;'></div>
      <script type='text/javascript'>
         var data = $scriptJson;
         if (data.chart) {
             data.chart.width = null;
             data.chart.height = null;
             data.chart.minPadding = 0;
             data.chart.maxPadding = 0;
         }
         if (!data.legend) {
             data.legend = {};
         }
         data.legend.itemStyle = { 'word-wrap': 'break-word' };
         if (data.legend.layout === 'vertical') { 
             if (data.legend.align != 'center') {
                 data.legend.width = '33%';
             } else {
                 var symbolSize = 16;
                 var itemMargin = 8;
                 data.legend.symbolHeight = symbolSize;
                 data.legend.symbolWidth = symbolSize;
                 data.legend.symbolRadius = symbolSize / 2;
                 data.legend.itemMarginTop = itemMargin;
                 data.legend.itemMarginBottom = itemMargin;
                 data.legend.maxHeight = 6 * symbolSize + 4 * itemMargin;
             }
         }
         data.tooltip = CustomTooltip.build(data.tooltip);
         var chart = Highcharts.chart('container', data);
         if (chart) {
             CustomTooltip.fixTooltip(chart.tooltip);
         }
      </script>
   </body>
</html>"""
        }
    }

}
