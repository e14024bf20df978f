/*
 * Hosts one map fragment in a container built in code and configures it from the query parameters
 * of the intent's data URI, where "title" sets the screen title and "categories" filters the
 * markers. As the fragment's callback, it starts the guide detail screen or the marker detail
 * screen, and marks both launches as coming from the map. Code redemption requests are ignored. Up
 * navigation goes first to a parent class named in an extra, then to the declared parent activity.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.FrameLayout;

import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import org.apache.commons.lang3.StringUtils;

public class MapActivity extends BaseNavUpActivity implements GuideMapFrag.GuideMapCallback {
    private static final String TAG = "MapActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOnlyLandscape = true;

        // The container gets R.id.map_fragment in code because the fragment transaction below and
        // the fragment restored after recreation both attach to it by that id.
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.map_fragment);
        setContentView(content);

        // The title is not part of the saved state, so it is set on every creation.
        final Uri data = getIntent().getData();
        String title = data != null ? data.getQueryParameter("title") : null;
        if (StringUtils.isNotBlank(title)) {
            setTitle(title);
        }

        // On recreation the fragment manager restores the existing "map_frag", so adding it again
        // here would stack a second map.
        if (savedInstanceState == null) {
            final GuideMapFrag mapFrag = new GuideMapFrag();
            if (data != null) {
                String categories = data.getQueryParameter("categories");
                // Arguments are set only for a non-blank categories value. Without one the
                // fragment gets no arguments and neither of the two keys below.
                if (StringUtils.isNotBlank(categories)) {
                    Bundle args = new Bundle();
                    args.putString("arg_marker_categories", categories);
                    args.putBoolean("arg_keep_map_markers", true);
                    mapFrag.setArguments(args);
                }
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.map_fragment, mapFrag, "map_frag");
            transaction.commit();
        }
    }

    @Override
    protected void navUpInternal() {
        // The extra holds a fully qualified class name. If Class.forName cannot find it, the stack
        // trace is printed and control falls through to the declared parent below.
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            try {
                final Class<?> parentClass = Class.forName(getIntent().getStringExtra(
                        "extra_parent_activity_class"));
                final Intent intent = new Intent(this, parentClass);
                NavUtils.navigateUpTo(this, intent);
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The parent intent gets CLEAR_TOP and a "map" boolean extra for the parent to read.
        NavUtils.navigateUpTo(this,
                              NavUtils.getParentActivityIntent(this)
                                      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                      .putExtra("map", true));
    }

    @Override
    public void openGuide(LfyCatalogItem item, GuideMapFrag mapFrag) {
        // Sends the guide id under the shared id key, plus "from_map" so the detail screen can
        // tell where it was opened from.
        startActivity(new Intent(this, GuideDetailActivity.class)
                              .putExtra("com.cynovik.guide.id", item.getId())
                              .putExtra("from_map", true));
    }

    @Override
    public void openMarker(MapMarker marker, GuideMapFrag mapFrag) {
        // FROM_MAP is read back in MarkerDetailActivity.navUpInternal, which then returns to this
        // activity instead of a list.
        startActivity(new Intent(this, MarkerDetailActivity.class)
                              .putExtra("com.cynovik.guide.extra.marker", marker)
                              .putExtra(MarkerDetailActivity.FROM_MAP, true));
    }

    @Override
    public void redeemCode(String code) {
        // do nothing
    }
}
