/*
 * Shows a sequence of splash images, each for two seconds, while a background thread copies the
 * intro video asset into the app's files directory. It opens the main screen only after the last
 * splash has been shown and the copy has finished, whichever happens later. Both conditions are
 * coordinated through the handler on the main thread, using the shared mSplashIndex and
 * mVideoCopied fields. A Branch session runs at start and on each new intent, and it stores any
 * guide id or invitation code in static fields on GuideApp. Back presses are ignored.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.util.Log;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@SuppressLint("HandlerLeak")
public class SplashActivity extends Activity {

    private static final int MESSAGE_SHOW_NEXT_SPLASH = 0;
    private static final int MESSAGE_VIDEO_COPIED = 1;

    private static final int SPLASH_DELAY_MILLIS = 2000;

    private TypedArray mSplashes;
    /**
     * Starts at -1 so the first showNextSplash shows entry 0. It equals the array length once
     * every splash has had its turn.
     */
    private int mSplashIndex = -1;
    private SimpleDraweeView mSplashView;
    /**
     * Written only in handleMessage on the main thread, so the copy thread never touches it
     * directly.
     */
    private boolean mVideoCopied = false;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SHOW_NEXT_SPLASH:
                    showNextSplash();
                    break;
                case MESSAGE_VIDEO_COPIED:
                    mVideoCopied = true;
                    // If the splashes finished before the copy, this is where the main screen
                    // opens. Otherwise showNextSplash opens it.
                    if (mSplashIndex == mSplashes.length()) {
                        goToMain();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the task already holds other activities and the launcher starts the app again, the
        // activity finishes at once so the running task comes back without a second splash.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        mSplashes = getResources().obtainTypedArray(R.array.splashes);
        mSplashView = new SimpleDraweeView(this);
        boolean isCropNeeded = getResources().getBoolean(R.bool.splash_image_crop);
        mSplashView.getHierarchy().setActualImageScaleType(isCropNeeded ? ScalingUtils.ScaleType.CENTER_CROP : ScalingUtils.ScaleType.CENTER_INSIDE);
        if (!isCropNeeded) {
            // Padding of 15 dp converted to pixels, so a density of 2.0 gives 30 px on each side.
            int padding = (int)(getResources().getDisplayMetrics().density * 15);
            mSplashView.setPadding(padding, padding, padding, padding);
        }
        TypedValue bgSplash = new TypedValue();
        getTheme().resolveAttribute(R.attr.bg_splash, bgSplash, true);
        boolean contentViewSet = false;
        // A zero value is treated as no background, and the plain splash view is used.
        if (bgSplash.data != 0) {
            // Color values tint the splash view directly. Any other value is loaded as a drawable
            // and center-cropped in a full-size image view layered behind the splash.
            if (bgSplash.type >= TypedValue.TYPE_FIRST_COLOR_INT && bgSplash.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                mSplashView.setBackgroundColor(bgSplash.data);
            } else {
                try {
                    FrameLayout root = new FrameLayout(this);
                    Drawable bgDrawable = ResourcesCompat.getDrawable(this.getResources(), bgSplash.resourceId, this.getTheme());
                    AppCompatImageView bgImgView = new AppCompatImageView(this);
                    bgImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    bgImgView.setImageDrawable(bgDrawable);
                    root.addView(bgImgView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    root.addView(mSplashView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    setContentView(root);
                    contentViewSet = true;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
        if (!contentViewSet) {
            setContentView(mSplashView);
        }
        // Starts the chain. Each call queues the next one after SPLASH_DELAY_MILLIS.
        showNextSplash();
        CatalogManager.getInstance().clearGameInvitations();

        new Thread(new Runnable() {
            @Override
            public void run() {
                File dst = new File(getFilesDir(), "intro_movie.mp4");
                try (AssetFileDescriptor afd = getAssets().openFd("intro_movie.mp4")) {
                    // The copy runs only when the stored file's length differs from the asset's
                    // declared length. For example, on first launch the file is missing, its
                    // length reads 0, and the asset is copied.
                    if (afd.getDeclaredLength() != dst.length()) {
                        Log.d(SplashActivity.class.getName(), "declared: " + afd.getDeclaredLength() + "  dst: " + dst.length());
                        FileUtils.copyInputStreamToFile(getAssets().open("intro_movie.mp4"), dst);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Sent from finally so that a failed copy still lets the splash sequence reach
                    // the main screen.
                    mHandler.sendEmptyMessage(MESSAGE_VIDEO_COPIED);
                }
            }
        }, "CopyVideo").start();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses the launch intent's data, or null when there is no intent, as the Branch link.
        Branch.getInstance().initSession(branchReferralInitListener, getIntent() != null ? getIntent().getData() : null, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the new link.
        this.setIntent(intent);
        Branch.getInstance().initSession(branchReferralInitListener, intent.getData(), this);
    }

    private void showNextSplash() {
        mSplashIndex++;
        // The index reaches the array length after the last splash's delay, and no further message
        // is queued.
        if (mSplashIndex == mSplashes.length()) {
            if (mVideoCopied) {
                goToMain();
            }
        } else {
            mSplashView.setImageURI("res://com.cynovik.guide.friend/" + mSplashes.getResourceId(mSplashIndex, 0));
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NEXT_SPLASH, SPLASH_DELAY_MILLIS);
        }
    }

    private void goToMain() {
        // An implicit action limited to one package. finish keeps the splash out of the back
        // stack.
        Intent main = new Intent("com.cynovik.intent.action.MAIN");
        main.setPackage("com.cynovik.guide.friend");
        startActivity(main);
        finish();
    }

    /**
     * Keys are checked in a fixed order and only the first match is stored. open_guide_id and id
     * set the guide id, while invitation_code, voucher_code and code set the invitation.
     */
    private Branch.BranchReferralInitListener branchReferralInitListener = (referringParams, error) -> {
        if (error == null) {
            Log.i("BRANCH SDK", referringParams.toString());
            // extract parameters and store them to application context
            if (referringParams.has("open_guide_id")) {
                GuideApp.sBranchOpenGuideId = referringParams.optString("open_guide_id");
            } else if (referringParams.has("id")) {
                GuideApp.sBranchOpenGuideId = referringParams.optString("id");
            } else if (referringParams.has("invitation_code")) {
                GuideApp.sBranchInvitation = referringParams.optString("invitation_code");
            } else if (referringParams.has("voucher_code")) {
                GuideApp.sBranchInvitation = referringParams.optString("voucher_code");
            } else if (referringParams.has("code")) {
                GuideApp.sBranchInvitation = referringParams.optString("code");
            }
        } else {
            Log.i("BRANCH SDK", error.getMessage());
        }
    };

    @Override
    public void onBackPressed() {
        // back presses are ignored on the splash screen
    }
}
