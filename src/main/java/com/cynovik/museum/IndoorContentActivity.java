/*
 * Shows one content item of the running indoor guide screen in a fragment and lets the user switch
 * between that guide's items. Its data comes from the IndoorGuideActivity instance that the static
 * getActivity returns, and that instance must exist with a guide loaded. The fragment calls back
 * through ContentInterface, and each call is passed on to the guide screen. Challenge status
 * updates arrive as event bus events and are forwarded to the fragment. On builds with immersive
 * mode, a handler keeps the system bars hidden.
 */
package com.cynovik.museum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;

public class IndoorContentActivity extends BaseNavUpActivity implements IndoorContentFrag.ContentInterface, Consumer<IndoorContentActivity.NewChallengeStatusEvent> {
    private static final String TAG = "com.cynovik.museum." + IndoorContentActivity.class.getSimpleName();
    /**
     * The only message ImmersiveHandler acts on.
     */
    static final int MSG_ENTER_IMMERSIVE = 100;

    private IndoorContentFrag mContentFrag;
    /**
     * The guide screen that supplies the content; it is null when getActivity returned nothing in
     * onCreate.
     */
    private IndoorGuideActivity mActivity;
    /**
     * Created only on KitKat and newer with immersive mode on, the same conditions under which
     * enterImmersiveMode is called.
     */
    private ImmersiveHandler mHandler;
    private Disposable mSubscriber;

    public static void openContent(Activity activity, int requestCode, int contentIndex) {
        activity.startActivityForResult(new Intent(activity, IndoorContentActivity.class).putExtra("content_index", contentIndex), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = IndoorGuideActivity.getActivity();
        // With no guide there is nothing to show, so the screen leaves at once; super.onCreate is
        // still called before returning, as the framework requires.
        if (mActivity == null || mActivity.getGuide() == null) {
            navUp();
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);

        FrameLayout v = new FrameLayout(this);
        v.setId(R.id.fragment_container);
        setContentView(v);
        getSupportActionBar().setHomeActionContentDescription(R.string.btn_back_to_indoor_tour);

        int contentIndex = getIntent().getIntExtra("content_index", -1);
        // After a configuration change the fragment manager has restored the content fragment.
        mContentFrag = savedInstanceState == null ? IndoorContentFrag.newInstance(contentIndex, true)
                : (IndoorContentFrag) getSupportFragmentManager().findFragmentByTag("frag_content");

        Content content = mActivity.getContent(contentIndex);
        setTitle(content.getTitle());
        // The action bar label depends on the guide: treasure for a game, discovery otherwise.
        getSupportActionBar().setTitle(mActivity.isGame() ? R.string.treasure : R.string.discovery);
        // Only regions carry a challenge status; on a fresh start it reaches the fragment before
        // the fragment is added.
        if (content instanceof IndoorRegion) {
            mContentFrag.updateTreasureStatus(mActivity.getChallengeStatus((IndoorRegion) content));
        }

        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // accept looks the fragment up by this same tag, as does the restore path above.
            fragmentTransaction.add(R.id.fragment_container, mContentFrag, "frag_content");
            fragmentTransaction.commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.IMMERSIVE_MODE) {
            mHandler = new ImmersiveHandler(this);
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system bars come back, return to immersive mode after a delay.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        enterImmersiveMode(3000);
                    }
                }
            });
        }

        // Status events are delivered on the main thread, where accept touches the fragment;
        // onDestroy disposes the subscription.
        mSubscriber = EventBus.getInstance().subscribeFor(NewChallengeStatusEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The subscription is never created when onCreate leaves early, hence the check.
        if (mSubscriber != null) {
            mSubscriber.dispose();
            mSubscriber = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus hides the system bars immediately.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.IMMERSIVE_MODE) {
            enterImmersiveMode(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mActivity != null && mActivity.getGuide() != null) {
            getMenuInflater().inflate(R.menu.menu_indoor_content, menu);
            // Without a guide, no items are inflated; both paths end in the superclass call.
            if (!mActivity.getGuide().hasWayFinding()) {
                menu.findItem(R.id.action_wayfinding).setVisible(false);
            }
            return super.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Way finding asks for confirmation first. OK posts ShowWayFindingEvent on the bus and
        // returns to the guide screen; cancel only closes the dialog.
        if (itemId == R.id.action_wayfinding) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.dialog_title_way_finding);
            builder.positiveText(R.string.ok);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    EventBus.getInstance().post(new ShowWayFindingEvent());
                    IndoorContentActivity.this.navUp();
                }
            });
            builder.negativeText(R.string.cancel);
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void enterImmersiveMode(long delay) {
        // Removing any queued request first keeps at most one pending, so repeated calls restart
        // the delay (in milliseconds). If the bars are shown twice within three seconds, they are
        // hidden three seconds after the second time.
        mHandler.removeMessages(MSG_ENTER_IMMERSIVE);
        if (delay != 0) {
            mHandler.sendEmptyMessageDelayed(MSG_ENTER_IMMERSIVE, delay);
        } else {
            mHandler.sendEmptyMessage(MSG_ENTER_IMMERSIVE);
        }
    }

    public static final class NewChallengeStatusEvent {
        final String challengeStatus;

        public NewChallengeStatusEvent(String challengeStatus) {
            this.challengeStatus = challengeStatus;
        }
    }

    public static final class ShowWayFindingEvent {
    }

    @Override
    public void accept(NewChallengeStatusEvent event) throws Exception {
        // Looked up by tag, and skipped when the fragment is not attached.
        IndoorContentFrag contentFrag = (IndoorContentFrag) getSupportFragmentManager().findFragmentByTag("frag_content");
        if (contentFrag != null) {
            contentFrag.updateTreasureStatus(event.challengeStatus);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class ImmersiveHandler extends Handler {
        /**
         * Hides the status and navigation bars and lets the layout extend behind them; the
         * immersive flag keeps the bars hidden until the user swipes from an edge.
         */
        private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE : 0);
        private WeakReference<IndoorContentActivity> mActivity;

        public ImmersiveHandler(IndoorContentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        private void enterImmersiveMode(Activity activity) {
            activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                switch (msg.what) {
                    case MSG_ENTER_IMMERSIVE:
                        enterImmersiveMode(activity);
                        break;
                }
            }
        }
    }

    @Override
    protected void navUpInternal() {
        // CLEAR_TOP brings back an existing guide screen and finishes the activities above it,
        // rather than starting a new one.
        NavUtils.navigateUpTo(this, new Intent(this, IndoorGuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public Content getContent(int position) {
        return mActivity != null ? mActivity.getContent(position) : null;
    }

    @Override
    public int getContentCount() {
        return mActivity != null ? mActivity.getContentCount() : 0;
    }

    @Override
    public boolean showPreviousNextButtons() {
        return mActivity != null && mActivity.showPreviousNextButtons();
    }

    @Override
    public void onChallengeClicked() {
        // Result code 1 tells the caller that the user left through the challenge button.
        setResult(1);
        navUp();
    }

    @Override
    public boolean shouldToggle(boolean isPlaying) {
        // Returns false whatever the playing state.
        return false;
    }

    @Override
    public void activateContent(int position) {
        // Switching items updates the title and tells the guide screen which item is active. It
        // then moves the fragment to that item, passing its challenge status, or null when the
        // item is not a region.
        Content content = mActivity.getContent(position);
        setTitle(content.getTitle());
        mActivity.activateContent(position);
        mContentFrag.setContentIndex(position, false, content instanceof IndoorRegion ? mActivity.getChallengeStatus((IndoorRegion) content) : null);
    }

    @Override
    public void onMediaPlayed(int position) {
        mActivity.onMediaPlayed(position);
    }
}
