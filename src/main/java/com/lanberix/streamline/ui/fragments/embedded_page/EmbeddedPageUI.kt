/*
 * Builds and drives the web view for the embedded page. createView inflates the layout and binds
 * the swipe-refresh layout, WebView and progress bar, so it must run before loadUrl or setLoading.
 * The custom WebViewClient hides the progress bar when a page finishes and turns load and HTTP
 * errors into listener calls. loadUrl adds a JWT Authorization header only when a token is given.
 */
package com.lanberix.streamline.ui.fragments.embedded_page

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.extensions.setVisible

class EmbeddedPageUI(private val uiListener: EmbeddedPageUIListener) {
    private val logger: Logger = LoggerFactory.getLogger(EmbeddedPageUI::class.java)

    /**
     * These fields are set only in createView; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    fun createView(inflater: LayoutInflater, container: ViewGroup?) : View {
        context = inflater.context
        val root = inflater.inflate(R.layout.fragment_embedded_page, container, false)
        initViews(root)
        return root
    }

    private fun initViews(rootView: View) {
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh)
        swipeRefresh.setOnRefreshListener {
            uiListener.onRefresh()
        }
        // The layout starts disabled, so the refresh listener above is not triggered by a pull
        // gesture until the layout is enabled.
        swipeRefresh.isEnabled = false

        webView = rootView.findViewById(R.id.web_view)
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        webView.webChromeClient = WebChromeClient()
        // appWebViewClient is a property initialised when the object is constructed, so it already
        // exists here even though it is declared below.
        webView.webViewClient = appWebViewClient
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Overview mode with a wide viewport fits the page to the screen width at first, and
        // built-in zoom controls let the user pinch to zoom.
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.builtInZoomControls = true

        progress = rootView.findViewById(R.id.progress)
    }

    private val appWebViewClient: WebViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            setLoading(false)
            swipeRefresh.isRefreshing = false
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // A null error is reported as code -1 with an empty description.
            uiListener.onUrlLoadError(error?.errorCode ?: -1, error?.description ?: "")
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            // The error is reported only when both the request and the response are present; a
            // null method becomes an empty string.
            if (request != null && errorResponse != null) {
                uiListener.onPageHttpError(
                    request.method ?: "",
                    request.url.toString(),
                    errorResponse.statusCode,
                    request.isForMainFrame
                )
            }
        }
    }

    fun loadUrl(url: String, jwt: String) {
        // A blank token, either empty or whitespace only, loads the page with no extra headers;
        // otherwise a token such as "abc" is sent as "Authorization: JWT abc".
        if (jwt.isBlank()) {
            webView.loadUrl(url)
        } else {
            webView.loadUrl(url, mapOf("Authorization" to "JWT $jwt"))
        }
    }

    fun setLoading(isLoading: Boolean) {
        // The web view and the progress bar are always toggled opposite each other, so only one of
        // them is visible at a time.
        webView.setVisible(!isLoading)
        progress.setVisible(isLoading)
        if (!isLoading) {
            swipeRefresh.isRefreshing = false
        }
    }
}
