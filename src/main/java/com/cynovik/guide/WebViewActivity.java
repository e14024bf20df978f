/*
 * Shows either a remote URL or inline data in one SimpleWebViewFragment, inside a FrameLayout
 * built in code. The two factory methods carry title, source, a button flag and an action-bar
 * overlay flag as extras, and onCreate reads them back. Back first steps through the web view's
 * history, and up navigation can target a class named in an extra.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.Window;
import android.widget.FrameLayout;

import com.cynovik.guide.fragment.SimpleWebViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewActivity extends BaseNavUpActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Extra keys shared by the factories and onCreate; when both URL and data are present, the URL
     * wins.
     */
    private static final String EXTRA_URL = "WebViewActivity_url";
    private static final String EXTRA_DATA = "WebViewActivity_data";
    private static final String EXTRA_TITLE = "WebViewActivity_title";
    private static final String EXTRA_ENABLE_BUTTONS = "WebViewActivity_enableButtons";
    private static final String EXTRA_ACTION_BAR_OVERLAY = "WebViewActivity_actionBarOverlay";

    //Create Intent with activity title and URL.
    public static Intent createWithTitleAndUrl(Context context, String title, String url, boolean enableButtons, boolean overlay) {
        return new Intent(context, WebViewActivity.class).
                putExtra(EXTRA_TITLE, title).
                putExtra(EXTRA_URL, url).
                putExtra(EXTRA_ENABLE_BUTTONS, enableButtons).
                putExtra(EXTRA_ACTION_BAR_OVERLAY, overlay);
    }

    //Create Intent with activity title and data for webView.
    public static Intent createWithTitleAndData(Context context, String title, String data, boolean enableButtons, boolean overlay) {
        return new Intent(context, WebViewActivity.class).
                putExtra(EXTRA_TITLE, title).
                putExtra(EXTRA_DATA, data).
                putExtra(EXTRA_ENABLE_BUTTONS, enableButtons).
                putExtra(EXTRA_ACTION_BAR_OVERLAY, overlay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so the overlay is requested
        // ahead of super.onCreate, through both the framework and the support call.
        if (getIntent().getBooleanExtra(EXTRA_ACTION_BAR_OVERLAY, false)) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);

        FrameLayout contentLayout = new FrameLayout(this);
        // The fixed id gives the fragment transaction and findFragmentById the same container.
        contentLayout.setId(R.id.fragment_container);

        setContentView(contentLayout);
        SimpleWebViewFragment fragment;
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            // A URL ending in ".pdf" is percent-encoded and passed as the url parameter of an
            // embedded viewer page; if encoding throws, the original URL is kept.
            if (url.endsWith(".pdf")) {
                try {
                    url = "https://drive.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Buttons default to enabled when the extra is absent.
            fragment = SimpleWebViewFragment.newInstance(url, getIntent().getBooleanExtra(EXTRA_ENABLE_BUTTONS, true), 0);
        } else {
            // Without a URL the data extra is used, which may itself be absent.
            fragment = SimpleWebViewFragment.newInstanceWithData(getIntent().getStringExtra(EXTRA_DATA), getIntent().getBooleanExtra(EXTRA_ENABLE_BUTTONS, true));
        }
        // After a recreation the fragment manager has restored the page already.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
    }

    @Override
    public void onBackPressed() {
        SimpleWebViewFragment fragment = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Back leaves the activity only when there is no fragment or its history is empty;
        // otherwise it goes back one page.
        if (fragment == null || !fragment.canGoBack()) {
            super.onBackPressed();
        } else {
            fragment.goBack();
        }
    }

    @Override
    protected void navUpInternal() {
        // An optional extra names the parent class; if it cannot be loaded, navigation falls
        // through to the manifest-declared parent.
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            try {
                String cls = getIntent().getStringExtra("extra_parent_activity_class");
                NavUtils.navigateUpTo(this, new Intent(this, Class.forName(cls)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
