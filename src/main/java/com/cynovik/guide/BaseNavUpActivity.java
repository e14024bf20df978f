package com.cynovik.guide;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Activity with an up arrow in the action bar. Up, and every call of navUp(), ends in the
 * subclass's navUpInternal(). The intent extra "extra_disable_nav_up" hides the arrow.
 */
public abstract class BaseNavUpActivity extends AppCompatActivity {
    /**
     * Set by screens whose content the two-pane main screen shows in its right panel: in the
     * horizontal layout (a tablet in landscape) they navigate up to it.
     */
    protected boolean mOnlyLandscape;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra("extra_disable_nav_up", false));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOnlyLandscape && isHorizontal(getResources().getConfiguration())) {
            navUp();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOnlyLandscape && isHorizontal(newConfig)) {
            navUp();
        }
    }

    private static boolean isHorizontal(Configuration config) {
        return GuideApp.sIsTablet && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void navUp() {
        navUpInternal();
    }

    protected abstract void navUpInternal();
}
