/*
 * Builds its content view in code as one frame, then fills it with a web view fragment showing the
 * about page.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.FrameLayout;

import com.cynovik.guide.fragment.SimpleWebViewFragment;

/**
 * Shows the asset about_company.html. Up goes to the class named by the extra
 * "extra_parent_activity_class", else to the manifest parent.
 */
public class AboutActivity extends BaseNavUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about);

        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.fragment_container);
        setContentView(content);

        // Runs only on the first creation. After a recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, SimpleWebViewFragment.newInstance("file:///android_asset/about_company.html", false, 0));
            transaction.commit();
        }
    }

    @Override
    protected void navUpInternal() {
        // If the named class cannot be loaded, the code falls through to the manifest parent.
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            try {
                NavUtils.navigateUpTo(this, new Intent(this, Class.forName(getIntent().getStringExtra("extra_parent_activity_class"))).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // CLEAR_TOP returns to an existing parent instance instead of stacking a new one on top.
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
