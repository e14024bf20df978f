/*
 * Shows a marker's bundled index page in a WebView that is built in code, with scripts and
 * multiple windows enabled. newInstance stores the marker in the argument bundle, onAttach reads
 * it back, and onCreateView then uses it, so that call order matters. Links using http or https
 * load inside the same view, and any other scheme goes to an external app through an ACTION_VIEW
 * intent. Requests to open a new window go to WebViewActivity with the URL of the tapped link.
 * onDestroyView destroys the view and drops the reference.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cynovik.guide.WebViewActivity;
import com.cynovik.sdk.core.model.MapMarker;

public class MarkerPageFrag extends Fragment {

    private static final String TAG = MarkerPageFrag.class.getSimpleName();

    private MapMarker mMarker;
    private WebView mWebView;

    /**
     * Stores the marker as a Serializable under the extra key so it survives fragment recreation.
     * onAttach reads it back with the same key.
     */
    public static MarkerPageFrag newInstance(MapMarker marker) {
        MarkerPageFrag f = new MarkerPageFrag();

        Bundle args = new Bundle();
        args.putSerializable("com.cynovik.guide.extra.marker", marker);
        f.setArguments(args);

        return f;
    }

    /**
     * Runs before onCreateView, which dereferences mMarker. A fragment created without newInstance
     * has no arguments and fails here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMarker = (MapMarker) getArguments().getSerializable("com.cynovik.guide.extra.marker");
    }

    /**
     * Returns true when some activity accepted the intent. When no app can handle the URL, it
     * shows a toast and returns false. The application id extra tags the intent with this
     * package's name.
     */
    boolean openUrlInExternal(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());

        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Cannot find an external browser", Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.loadUrl("file:///" + mMarker.getIndexPage());

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Web links load in place and are consumed. Other schemes, such as "mailto:" or
                // "tel:", go to openUrlInExternal, and a false result from it leaves the load to
                // the WebView.
                if (url.startsWith("http://")
                        || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                return openUrlInExternal(url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit test gives the URL of the link under the last touch, not a URL passed by
                // the script.
                String url = view.getHitTestResult().getExtra();
                // A window a script opens without a tap on a link carries no URL: none is opened.
                if (url == null) {
                    return false;
                }
                Uri uri = Uri.parse(url);

                // The link's host becomes the title, and the parent activity's class name goes
                // along as an extra. Returning false tells WebView that no window was created, so
                // resultMsg is never sent.
                startActivity(WebViewActivity.createWithTitleAndUrl(
                    getActivity(), uri.getHost(), url, false, true)
                    .putExtra("extra_parent_activity_class", getActivity().getClass().getName()));

                return false;
            }
        });

        return mWebView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView's resources. Nulling the field keeps the destroyed view from being
        // used while the fragment outlives its view.
        mWebView.destroy();
        mWebView = null;
    }
}
