/*
 * Shows an HTML string from the fragment arguments in a WebView and puts the argument title in the
 * action bar. onCreateView inflates the layout and sets up the WebView. onViewCreated then reads
 * server, title and html from the arguments and loads the HTML with a base URL built from the
 * server. It also adds a back arrow that hands off to the activity's back handling. saveState
 * writes the same three values under the same keys the arguments use.
 */
package com.lanberix.streamline.co.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lanberix.streamline.R;
import com.lanberix.streamline.navigation.AboveFragment;

/**
 * Fragment to display chosen by user fetched formatted text.
 * WebView is used to show html.
 */
public class FormattedTextFragment extends AboveFragment {

    /**
     * These keys are used both by initFromArgs to read the arguments bundle and by saveState to
     * write the state bundle, so both bundles share one layout.
     */
    public static final String KEY_SERVER = "server";
    public static final String KEY_TITLE = "title";
    public static final String KEY_HTML = "html";

    private WebView webView;
    /**
     * Empty defaults mean getTitle, the action bar title and the html check are never null, even
     * when no arguments were given.
     */
    private String server = "";
    private String title = "";
    private String html = "";

    public FormattedTextFragment() {
        super(FormattedTextFragment.class);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.empty;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_formatted_text, container, false);
        webView = mainView.findViewById(R.id.webView);
        // initWebView needs webView to be assigned already, so it must come after findViewById.
        initWebView();
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read here rather than in onCreateView, so the WebView is already set up
        // when showHtml loads content.
        initFromArgs();
        // An empty html, whether from missing arguments or a missing key, skips loading and leaves
        // the WebView blank.
        if (!html.isEmpty()) {
            showHtml();
        }
        getMainView().setActionBarTitle(title);
        getMainView().showBackArrowButton(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        });
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);
        savedInstanceState.putString(KEY_SERVER, server);
        savedInstanceState.putString(KEY_TITLE, title);
        savedInstanceState.putString(KEY_HTML, html);
    }

    private void initFromArgs() {
        Bundle args = getArguments();
        if (args == null) {
            // With no arguments, the fields keep their current values, which are empty strings
            // unless set before.
            return;
        }
        server = args.getString(KEY_SERVER, "");
        title = args.getString(KEY_TITLE, "");
        html = args.getString(KEY_HTML, "");
    }

    private void initWebView() {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // A wide viewport with overview mode lays the page out at full width and zooms out to fit
        // the screen; built-in zoom then lets the user pinch in.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void showHtml() {
        String baseUrl = String.format("http://%s", server);
        String mime = "text/html";
        String encoding = "utf-8";
        webView.loadDataWithBaseURL(baseUrl, html, mime, encoding, null);
    }
}
