package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.cynovik.guide.fragment.IconListFrag;

/**
 * Hosts one IconListFrag subclass, named in the intent. The title is the list's title and up
 * navigation is left to the fragment.
 */
public class IconListActivity extends BaseNavUpActivity {
    private static final String EXTRA_FRAG_CLASS = "extra_frag_class";
    private static final String FRAG_LIST = "icon_list";

    private IconListFrag mFrag;

    public static Intent getIntent(Context context, Class<? extends IconListFrag> fragClass) {
        return new Intent(context, IconListActivity.class).putExtra(EXTRA_FRAG_CLASS, fragClass.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.fragment_container);
        setContentView(content);

        // After recreation the fragment manager has restored the list under its tag.
        mFrag = (IconListFrag) getSupportFragmentManager().findFragmentByTag(FRAG_LIST);
        if (mFrag == null) {
            try {
                mFrag = (IconListFrag) Class.forName(getIntent().getStringExtra(EXTRA_FRAG_CLASS)).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }
            // Committed at once so the fragment is attached when its title is read.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFrag, FRAG_LIST).commitNow();
        }
        setTitle(mFrag.getListTitle());
    }

    @Override
    protected void navUpInternal() {
        if (mFrag != null) {
            mFrag.navUp();
        } else {
            finish();
        }
    }
}
