package com.lanberix.streamline.ui.fragments.embedded_page.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.webview.McWebViewSessionManager
import com.lanberix.streamline.webview.SessionPlan
import com.lanberix.streamline.webview.WebViewSessionRegistry

import kotlinx.coroutines.launch

/**
 * The embedded page fragment is intended to display a WebView with the URL appropriate for the
 * fragment.
 *
 * When the target is on the user's own server, the page is opened through the mc-session
 * endpoint, otherwise the target URL is opened directly.
 */
internal class EmbeddedPageViewModelImpl(
    private val logger: Logger,
    l10n: L10NProvider,
    navigationManager: NavigationManager,
    private val userProvider: UserProvider,
    private val urlCreator: UrlCreator,
    private val mcSessionUrlBuilder: McSessionUrlBuilder,
    private val webViewSessionRegistry: WebViewSessionRegistry,
    private val mcWebViewSessionManager: McWebViewSessionManager,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
) : EmbeddedPageViewModel(
    l10n = l10n,
    navigationManager = navigationManager,
){
    /**
     * The origin of the mc-session the current [page] uses, or null when the page was loaded
     * directly. [onPageHttpError] only handles session loss while it is set.
     */
    private var currentOrigin: String? = null
    private var currentViewArgs: ViewArgs? = null
    private var lastSessionRetryAt: Long? = null

    private val TAG = EmbeddedPageViewModelImpl::class.qualifiedName

    private val pageData = MutableLiveData<PageItem>()

    /**
     * Before the first load finishes this is an empty PageItem, not null.
     */
    override val page: PageItem
        get() = pageData.value ?: PageItem("", "")

    override fun observePage(owner: LifecycleOwner, onChanged: (PageItem) -> Unit) {
        // onChanged only receives values while owner is active.
        pageData.observe(owner) { onChanged.invoke(it) }
    }

    override fun load(viewArgs: ViewArgs) {
        currentViewArgs = viewArgs
        this.showProgress()
        this.viewModelScope.launch {
            val targetUrl = urlCreator.create(viewArgs)
            val server = viewArgs.server
            val jwt = userProvider.getJwt(server)
            when (val result = mcSessionUrlBuilder.build(server, targetUrl, jwt)) {
                is McSessionUrlResult.McSession -> {
                    currentOrigin = result.origin
                    // Every mc-session origin is remembered, whether its session is reused or
                    // exchanged.
                    webViewSessionRegistry.remember(result.origin)
                    this@EmbeddedPageViewModelImpl.pageData.value = when (
                        mcWebViewSessionManager.plan(result.origin)) {
                        // A reused session opens the target itself with no JWT. An exchange opens
                        // the mc-session URL with the JWT.
                        SessionPlan.Reuse -> PageItem(targetUrl, "")
                        SessionPlan.Exchange -> {
                            // Marked as exchanged before the page is loaded.
                            mcWebViewSessionManager.onExchanged(result.origin)
                            PageItem(result.url, jwt)
                        }
                    }
                }
                is McSessionUrlResult.Direct -> {
                    // Cleared so that HTTP errors on a directly loaded page never trigger a
                    // session reload.
                    currentOrigin = null
                    logger.toError("$TAG mc-session not used: ${result.reason}")
                    this@EmbeddedPageViewModelImpl.pageData.value = PageItem(result.url, "")
                }
            }
            this@EmbeddedPageViewModelImpl.hideProgress()
        }
    }

    override fun refresh() {
        // Does nothing before the first load, since there are no ViewArgs to repeat.
        this.currentViewArgs?.let { load(viewArgs = it) }
    }

    override fun onUrlLoadError(code: Int, description: CharSequence) {
        logger.toError("$TAG onUrlLoadError code: $code; description: $description")
    }

    /**
     * When the response shows that the WebView's mc-session is lost, the session is invalidated
     * and the page is loaded again with a new one. Within [SESSION_RETRY_WINDOW_MILLIS] of the
     * last reload the loss is only logged.
     */
    override fun onPageHttpError(
        method: String,
        url: String,
        statusCode: Int,
        isForMainFrame: Boolean,
    ) {
        this.viewModelScope.launch {
            // Pages loaded directly have no origin, so their errors are ignored here.
            val origin = currentOrigin ?: return@launch
            if (!McWebViewSessionManager.isSessionLost(
                    origin = origin,
                    url = url,
                    statusCode = statusCode,
                    isForMainFrame = isForMainFrame,
                )
            ) return@launch

            // The session is invalidated even when the reload below is skipped.
            mcWebViewSessionManager.invalidate(origin)
            val viewArgs = currentViewArgs ?: return@launch
            val now = currentTimeMillis()
            // With the last reload at 1_000_000 and a loss at 1_200_000, the gap is 200_000, which
            // is under 300_000, so the loss is only logged. A null timestamp always allows the
            // reload.
            if (lastSessionRetryAt?.let { now - it < SESSION_RETRY_WINDOW_MILLIS } == true) {
                logger.toError(
                    "$TAG session at $origin is still rejected after the retry: $method $url $statusCode"
                )
                return@launch
            }
            // Stamped before reloading, so a loss reported by the reloaded page falls inside the
            // window.
            lastSessionRetryAt = now
            logger.toError(
                "$TAG session at $origin is rejected, reloading with a new one: $method $url $statusCode"
            )
            load(viewArgs = viewArgs)
        }
    }

    private companion object {
        /**
         * Minimum time between two session reloads in [onPageHttpError].
         */
        const val SESSION_RETRY_WINDOW_MILLIS = 300_000L
    }
}
