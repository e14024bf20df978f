package com.cynovik.guide;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.cynovik.guide.manager.BlogManager;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * The blog on a screen of its own, shown by BlogManager and refreshed on every resume and on each
 * announcement update while resumed, as in MainActivity.AnnouncementFrag.
 */
public abstract class BaseBlogActivity extends BaseNavUpActivity {
    private Disposable mListener;
    private boolean mNavigatingUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.blog);

        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.fragment_container);
        setContentView(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BlogManager.getInstance().showBlog(getSupportFragmentManager(), R.id.fragment_container, false);
        mListener = LfyMaster.getInstance().getAnnouncementManager().observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(manager -> BlogManager.getInstance().showBlog(getSupportFragmentManager(), R.id.fragment_container, false));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mListener != null) {
            mListener.dispose();
            mListener = null;
        }
    }

    /**
     * A subclass's navUpInternal may call super.navUp() before navigating itself: that inner call
     * does nothing, so up navigates once.
     */
    @Override
    public void navUp() {
        if (mNavigatingUp) {
            return;
        }
        mNavigatingUp = true;
        try {
            super.navUp();
        } finally {
            mNavigatingUp = false;
        }
    }
}
