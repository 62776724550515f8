/*
 * Opens a web page whose URL comes from the arguments in a WebView with JavaScript, DOM storage
 * and app cache enabled. The URL is first rewritten through UrlUtils.makeMobile unless it is
 * already a mobile URL. It is loaded with the user's session for the KEY_SERVER server in a
 * Params-Session header. Links followed inside the page go through the same rewrite, and the
 * header is sent again only when host and scheme match the opened URL. An empty URL shows an error
 * and navigates back, ChromeClient drives the action bar progress indicator, and WebClient cancels
 * loads on SSL errors.
 */
package com.lanberix.streamline.co.ui.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanberix.streamline.R;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

public class CoreAssignmentFragment extends AboveFragment {
    public final static String KEY_URL = "url";
    public final static String KEY_TITLE = "title";
    public final static String KEY_SERVER = "server";
    /**
     * Header name under which makeHeaders sends the session value.
     */
    protected static final String KEY_HEADER_SESSION = "Params-Session";
    protected WebView webView;
    /**
     * After onViewCreated this holds the possibly rewritten URL that hasSameOrigin compares
     * against.
     */
    protected String url;

    public CoreAssignmentFragment() {
        super(CoreAssignmentFragment.class);
    }

    @Override
    public String getTitle() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(KEY_TITLE)) {
            return args.getString(KEY_TITLE);
        }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.core_assignment_fragment, null);
        webView = (WebView) view.findViewById(R.id.webView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments give an empty URL, which takes the error path below.
        url = (getArguments() != null) ? getArguments().getString(KEY_URL) : "";
        if (TextUtils.isEmpty(url)) {
            toastProvider.showError(l10n.getStringFor(R.string.empty_url));
            navigationManager.navigateBack();
            // Returning here skips all WebView setup after navigating back.
            return;
        }
        log.toDebug(String.format("CAF: open url: %s", url));
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        if (!UrlUtils.isUrlMobile(url)) {
            String overriddenUrl = UrlUtils.makeMobile(url);
            log.toTrace(String.format("Override url %s to %s ", url, overriddenUrl));
            url = overriddenUrl;
        }
        webView.loadUrl(url, makeHeaders());
    }

    /**
     * Reads KEY_SERVER from the arguments and asks userProvider for that server's session. The map
     * holds just the one header.
     */
    Map<String, String> makeHeaders() {
        HashMap<String, String> headers = new HashMap<>(1);
        String session = userProvider.getSession(getArguments().getString(KEY_SERVER));
        log.toDebug("CAF: add session to header");
        headers.put(KEY_HEADER_SESSION, session);
        return headers;
    }

    /**
     * Matches host and scheme case-insensitively and ignores port, path and query. A base URL
     * without host or scheme never matches.
     */
    private boolean hasSameOrigin(String target) {
        Uri base = Uri.parse(url);
        Uri other = Uri.parse(target);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(other.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(other.getScheme());
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        // Copies the arguments into the saved state so the URL, title and server are available
        // again on restore.
        if (getArguments() != null)
            outState.putAll(getArguments());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the indicator on detach so it does not stay visible after this screen is gone.
        getMainView().hideActionbarProgress();
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Shows progress on every update and hides it once loading reaches 100.
            getMainView().showActionbarProgress();
            if (newProgress >= 100) {
                getMainView().hideActionbarProgress();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage != null) {
                log.toDebug(String.format("WebView console: %s", consoleMessage.message()));
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }

    final class WebClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            log.toTrace(String.format("SSL error: %s", error.toString()));
            // Cancelling stops the load instead of continuing past the certificate error.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CoreAssignmentFragment.this.log.toTrace(String.format("Page load finished %s", url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            CoreAssignmentFragment.this.log.toTrace(String.format("Page started %s", url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                String url) {
            // Returning false lets the WebView load a mobile URL itself. Otherwise the rewritten
            // URL is loaded here, and true stops the WebView from loading the original.
            if (UrlUtils.isUrlMobile(url)) {
                return false;
            } else {
                String mobileUrl = UrlUtils.makeMobile(url);
                if (hasSameOrigin(mobileUrl)) {
                    webView.loadUrl(mobileUrl, makeHeaders());
                } else {
                    webView.loadUrl(mobileUrl);
                }
            }
            return true;
        }
    }
}
