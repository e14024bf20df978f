/*
 * Shows a WebView that loads a URL or file URI or, when no URL is given, an HTML string, with
 * JavaScript and DOM storage turned on. The factory methods pack the title, URL, HTML, button flag
 * and bottom padding into the fragment arguments, and onCreateView reads them back. The
 * WebViewClient lets the host activity handle each navigation first. After that, http(s) and file:
 * pages load in place and any other scheme goes to an ACTION_VIEW intent. Scripts passed to
 * executeJs are queued until onPageFinished runs them. onDestroyView destroys the WebView and
 * resets the finished flag, so scripts sent after that are queued again.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cynovik.guide.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A web page from a URL, a local file or an HTML string, with JavaScript on. enableButtons shows
 * back, forward and reload buttons under the page. A page that is not http(s) or a file is handed
 * to another app. The host may implement WebViewCallback to handle URLs first.
 */
public class SimpleWebViewFragment extends Fragment {
    /**
     * Argument keys: newInstance writes every one and onCreateView reads them back, so a renamed
     * key must change on both sides.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_URL = "url";
    private static final String ARG_DATA = "data";
    private static final String ARG_ENABLE_BUTTONS = "enable_buttons";
    private static final String ARG_PADDING_BOTTOM = "padding_bottom";

    /**
     * Checked with instanceof against the host activity, not a parent fragment, on every
     * navigation.
     */
    public interface WebViewCallback {
        /**
         * True when the host has handled the URL, and the page does not load it.
         */
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    private WebView mWebView;
    /**
     * Set in onPageFinished and cleared in onDestroyView; it decides whether executeJs runs a
     * script at once or queues it.
     */
    private boolean mPageFinished;
    /**
     * Scripts given before the page finished loading; they run once it has.
     */
    private final List<String> mPendingJs = new ArrayList<>();

    /**
     * No title and no HTML, so onCreateView hides the title view and loads this URL.
     */
    public static SimpleWebViewFragment newInstance(String url, boolean enableButtons, int paddingBottom) {
        return newInstance(null, url, null, enableButtons, paddingBottom);
    }

    /**
     * A local page, with its title shown above it (none when empty).
     */
    public static SimpleWebViewFragment newInstance(String title, File page, boolean enableButtons, int paddingBottom) {
        // Uri.fromFile yields a file: URI, which the WebViewClient lets load in place instead of
        // handing it to another app.
        return newInstance(title, Uri.fromFile(page).toString(), null, enableButtons, paddingBottom);
    }

    public static SimpleWebViewFragment newInstanceWithData(String html, boolean enableButtons) {
        // The URL is null, so onCreateView takes the loadDataWithBaseURL branch; the bottom
        // padding is 0.
        return newInstance(null, null, html, enableButtons, 0);
    }

    /**
     * When url is non-null it wins and html is ignored; the two public forms always pass exactly
     * one of them.
     */
    private static SimpleWebViewFragment newInstance(String title, String url, String html, boolean enableButtons, int paddingBottom) {
        SimpleWebViewFragment fragment = new SimpleWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        args.putString(ARG_DATA, html);
        args.putBoolean(ARG_ENABLE_BUTTONS, enableButtons);
        args.putInt(ARG_PADDING_BOTTOM, paddingBottom);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View root = inflater.inflate(R.layout.fragment_simple_webview, container, false);
        // Only the bottom edge is padded, in pixels, and it applies to the title, page and buttons
        // together.
        root.setPadding(0, 0, 0, args.getInt(ARG_PADDING_BOTTOM, 0));

        TextView title = root.findViewById(R.id.web_title);
        // isNotEmpty treats null and "" alike, so both hide the title view.
        if (StringUtils.isNotEmpty(args.getString(ARG_TITLE))) {
            title.setText(args.getString(ARG_TITLE));
        } else {
            title.setVisibility(View.GONE);
        }

        mWebView = root.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Guide pages are local files, which API 30+ blocks by default.
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the host returns true the load stops here and the scheme checks below are
                // skipped.
                if (getActivity() instanceof WebViewCallback
                        && ((WebViewCallback) getActivity()).shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                // Returning false lets the WebView load the page itself; "mailto:" or "tel:" links
                // fall through to the intent below.
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) {
                    return false;
                }
                try {
                    // When no app handles the intent, the exception is logged and true is still
                    // returned, so the current page stays shown.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Queued scripts run in the order they were given. The list is then emptied, so a
                // later reload or navigation does not run them again.
                mPageFinished = true;
                for (String js : mPendingJs) {
                    view.evaluateJavascript(js, null);
                }
                mPendingJs.clear();
            }
        });

        View buttons = root.findViewById(R.id.web_buttons);
        if (args.getBoolean(ARG_ENABLE_BUTTONS, false)) {
            // Back goes through goBack, which checks for a null view; forward and reload call the
            // WebView directly.
            root.findViewById(R.id.web_back).setOnClickListener(v -> goBack());
            root.findViewById(R.id.web_forward).setOnClickListener(v -> mWebView.goForward());
            root.findViewById(R.id.web_reload).setOnClickListener(v -> mWebView.reload());
        } else {
            buttons.setVisibility(View.GONE);
        }

        if (args.getString(ARG_URL) != null) {
            mWebView.loadUrl(args.getString(ARG_URL));
        } else {
            mWebView.loadDataWithBaseURL(null, args.getString(ARG_DATA), "text/html", "UTF-8", null);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is destroyed before the reference is dropped. With the reference null,
        // canGoBack, goBack and executeJs take their no-view paths until the next onCreateView.
        mWebView.destroy();
        mWebView = null;
        // Reset so that scripts given for the next view wait for that view's first finished page.
        mPageFinished = false;
    }

    public boolean canGoBack() {
        // False while there is no view, so a back-press handler that checks this leaves back
        // handling to the default.
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    /**
     * Runs the script in the page; before the page has loaded it waits for it.
     */
    public void executeJs(String js) {
        // Without a view, or before the first page has finished, the script joins mPendingJs and
        // runs in the next onPageFinished.
        if (mWebView != null && mPageFinished) {
            mWebView.evaluateJavascript(js, null);
        } else {
            mPendingJs.add(js);
        }
    }
}
