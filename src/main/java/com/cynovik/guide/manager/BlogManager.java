package com.cynovik.guide.manager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.LfyMaster;

import java.io.File;

/**
 * The app's blog: the SDK's default announcement, shown as a web page fragment.
 */
public class BlogManager {
    private static final String FRAG_BLOG = "blog";
    private static final int BLOG_ID = 0;
    private static final BlogManager sInstance = new BlogManager();

    public static BlogManager getInstance() {
        return sInstance;
    }

    private BlogManager() {
    }

    public void checkUpdate() {
        LfyMaster.getInstance().getAnnouncementManager().checkUpdate();
    }

    public boolean isBlogAvailable() {
        return LfyMaster.getInstance().getAnnouncementManager().isInitialized(BLOG_ID);
    }

    /** Adds the blog to an open transaction, or replaces the one already shown. */
    public void showBlog(FragmentManager fragmentManager, FragmentTransaction transaction, int containerId, boolean enableButtons) {
        if (!isBlogAvailable()) {
            return;
        }
        File page = LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(BLOG_ID);
        if (fragmentManager.findFragmentByTag(FRAG_BLOG) != null) {
            transaction.remove(fragmentManager.findFragmentByTag(FRAG_BLOG));
        }
        transaction.add(containerId, SimpleWebViewFragment.newInstance(null, page, enableButtons, 0), FRAG_BLOG);
    }

    public void showBlog(FragmentManager fragmentManager, int containerId, boolean enableButtons) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        showBlog(fragmentManager, transaction, containerId, enableButtons);
        transaction.commitAllowingStateLoss();
    }
}
