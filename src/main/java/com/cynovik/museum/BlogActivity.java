/*
 * Blog screen that takes its title from the launching intent. On up navigation it returns to a
 * parent activity named in the intent, or otherwise to the parent declared in the manifest.
 */
package com.cynovik.museum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.cynovik.guide.BaseBlogActivity;

public class BlogActivity extends BaseBlogActivity {
    public static final String EXTRA_BLOG_TITLE = "BlogActivity_extra_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra(EXTRA_BLOG_TITLE)) {
            // The title extra holds either a string resource id or a literal string; a string
            // extra reads back here as 0, which selects the string branch.
            int blogTitleId = getIntent().getIntExtra(EXTRA_BLOG_TITLE, 0);
            if (blogTitleId != 0) {
                setTitle(blogTitleId);
            } else {
                setTitle(getIntent().getStringExtra(EXTRA_BLOG_TITLE));
            }
        }
    }

    @Override
    protected void navUpInternal() {
        super.navUp();
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            try {
                NavUtils.navigateUpTo(this, new Intent(this, Class.forName(getIntent().getStringExtra("extra_parent_activity_class"))).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reached when no class name was given or the named class could not be loaded.
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
