/*
 * Hosts a single WebView that fills its container and is built in code. onActivityCreated pushes
 * the subclass's subtitle, and loadUrl or setHTMLContent fill the view. Both loads do nothing
 * before onCreateView runs or after onDestroyView has cleared the field.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanberix.streamline.navigation.AboveFragment;

/**
 * Screen whose content is a single WebView: subclasses load a URL ({@link #loadUrl(String)}) or
 * an HTML string ({@link #setHTMLContent(String)}) and give the action bar subtitle.
 */
public abstract class BaseWebFragment extends AboveFragment {

    protected WebView webView;

    public BaseWebFragment(Class aClass) {
        super(aClass);
    }

    public abstract String getSubTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Links open inside the same view instead of an external browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Together with the wide viewport, pages wider than the screen open zoomed out to fit its
        // width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarSubTitle(getSubTitle());
    }

    protected void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    protected void setHTMLContent(String html) {
        if (webView != null) {
            // With no base URL given, relative references in the HTML have no page address to
            // resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The view is destroyed and the field nulled before the superclass tears down, so
            // later loads find null.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
