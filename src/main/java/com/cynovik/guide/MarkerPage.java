/*
 * A standalone screen for one MapMarker passed as a serializable intent extra. It fills a title
 * bar with the title, an optional subtitle and the marker logo. A visit-page button appears only
 * when the marker has a URL. Below these it hosts the marker page fragment. The base context is
 * wrapped by the app's locale manager before attaching, and the public onClick handler finishes
 * the screen for the back button id.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovik.guide.fragment.MarkerPageFrag;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.sdk.core.model.MapMarker;

public class MarkerPage extends FragmentActivity {
    private static final String TAG = "MarkerPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The marker extra must be present, because its title is read without a null check.
        final MapMarker marker = (MapMarker) getIntent().getSerializableExtra("com.cynovik.guide.extra.marker");

        setContentView(R.layout.marker_page);

        TextView textView = findViewById(R.id.title_bar_title);
        textView.setText(marker.getTitle());

        String subtitle = marker.getSubtitle();
        // A null or empty subtitle hides the subtitle view instead of showing blank text.
        if (subtitle == null || subtitle.length() == 0) {
            findViewById(R.id.title_bar_subtitle).setVisibility(View.GONE);
        } else {
            textView = findViewById(R.id.title_bar_subtitle);
            textView.setText(marker.getSubtitle());
        }

        final ImageView imageView = findViewById(R.id.icon_marker);
        imageView.setImageBitmap(MarkerManager.getMarkerLogo(marker, this));

        View button = findViewById(R.id.visit_page);
        // Here the button itself is hidden, and its click handler parses the URL exactly as
        // stored.
        button.setVisibility(marker.getUrl() != null ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                                         Uri.parse(marker.getUrl())));
            }
        });

        // The fragment is added only on first creation, because the fragment manager restores it
        // under the "marker" tag afterwards.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.marker_page, MarkerPageFrag.newInstance(marker), "marker");
            transaction.commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by the locale manager becomes the base, so resources for this
        // activity come from that context.
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    /**
     * Only R.id.btn_back is handled. Clicks from any other view id do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }
        }
    }
}
