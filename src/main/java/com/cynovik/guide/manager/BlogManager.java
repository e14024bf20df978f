/*
 * Singleton that shows the SDK announcement manager's blog page as a web page fragment. blogId
 * picks which announcement counts as the blog: the default one, or the one tied to the first blog
 * menu. isBlogAvailable gates showBlog, which loads that announcement's local file into a
 * SimpleWebViewFragment. The fragment is tagged so that a later call swaps it out rather than
 * stacking a second copy.
 */
package com.cynovik.guide.manager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.LfyMaster;

import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;

import java.io.File;
import java.util.List;

/**
 * The app's blog, the one the SDK's announcement manager keeps, shown as a web page fragment.
 */
public class BlogManager {
    /**
     * Tag that lets showBlog find and remove the blog fragment it added earlier.
     */
    private static final String FRAG_BLOG = "blog";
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
        // Available once the announcement chosen by blogId has been initialised by the SDK.
        return LfyMaster.getInstance().getAnnouncementManager().isInitialized(blogId());
    }

    /** The blog the announcement manager updates: the default one (0), else the first blog menu's. */
    private static int blogId() {
        List<MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
        // Without menus, or when the SDK is set to use the default announcement, the id stays 0;
        // otherwise the first BLOG menu with a non-null id wins.
        if (!LfyMaster.getInstance().useDefaultAnnouncement() && menus != null) {
            for (MenuItem menu : menus) {
                if (menu.getMenuType() == MenuItemType.BLOG && menu.getBlogId() != null) {
                    return menu.getBlogId();
                }
            }
        }
        return 0;
    }

    /** Adds the blog to an open transaction, or replaces the one already shown. */
    public void showBlog(FragmentManager fragmentManager, FragmentTransaction transaction, int containerId, boolean enableButtons) {
        // If the blog is not ready, the transaction is left untouched and the caller commits only
        // its own changes.
        if (!isBlogAvailable()) {
            return;
        }
        File page = LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(blogId());
        // The old blog fragment is removed in the same transaction before the new one is added, so
        // exactly one stays under the tag.
        if (fragmentManager.findFragmentByTag(FRAG_BLOG) != null) {
            transaction.remove(fragmentManager.findFragmentByTag(FRAG_BLOG));
        }
        transaction.add(containerId, SimpleWebViewFragment.newInstance(null, page, enableButtons, 0), FRAG_BLOG);
    }

    public void showBlog(FragmentManager fragmentManager, int containerId, boolean enableButtons) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        showBlog(fragmentManager, transaction, containerId, enableButtons);
        // commitAllowingStateLoss does not throw after the activity has saved its state, but the
        // change can be lost if the state is restored later.
        transaction.commitAllowingStateLoss();
    }
}
