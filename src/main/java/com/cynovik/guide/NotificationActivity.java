/*
 * Shows the HTML produced by NotificationCenter in a web view fragment placed in a container built
 * in code. In a horizontal configuration the screen does not build its content and navigates up at
 * once. Up navigation returns to MainActivity with CLEAR_TOP and a "notification" extra.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.FrameLayout;

import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.managers.NotificationCenter;

public class NotificationActivity extends BaseNavUpActivity {
    private static final String TAG = "NotificationActivity";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In a horizontal configuration the activity leaves through navUp and returns before
        // setting a title or content.
        if (MainActivity.isHorizontal(getResources().getConfiguration())) {
            navUp();
            return;
        }

        setTitle(R.string.menu_notification);

        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.fragment_container);
        setContentView(content);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The HTML is fetched from NotificationCenter at creation time and passed as the
        // fragment's data.
        transaction.add(R.id.fragment_container,
                        SimpleWebViewFragment.newInstanceWithData(NotificationCenter.getInstance()
                                                                          .getNotificationHtml(this),
                                                                  false));
        transaction.commit();
    }

    @Override
    protected void navUpInternal() {
        // MainActivity is targeted explicitly rather than through the declared parent, and
        // receives a "notification" boolean extra.
        NavUtils.navigateUpTo(this,
                              new Intent(this, MainActivity.class)
                                      .putExtra("notification", true)
                                      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
