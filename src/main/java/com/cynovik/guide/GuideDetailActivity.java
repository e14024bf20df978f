package com.cynovik.guide;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.cynovik.guide.fragment.GuideDetailCallback;
import com.cynovik.guide.fragment.GuideDetailFrag;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

/**
 * Detail screen of one catalog guide, given by the extra "com.cynovik.guide.id". "from_map" and
 * "from_redeem" tell where up navigation returns to. It also hosts the dialogs the guide's
 * callback opens: the nickname dialog of a game and the redeem overlay of a locked game.
 */
public class GuideDetailActivity extends BaseNavUpActivity implements GuideDetailFrag.ActivityCallback,
        NicknameDialog.NicknameCallback, RedeemFragment.RedeemCallback {
    public static final String EXTRA_GUIDE_ID = "com.cynovik.guide.id";
    public static final String FROM_MAP = "from_map";
    public static final String FROM_REDEEM = "from_redeem";
    private static final String FRAG_DETAIL = "guide_detail";

    private GuideDetailCallback mCallback;
    private GuideDetailFrag mFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created first: a restored fragment asks for the callback while super.onCreate runs.
        mCallback = new GuideDetailCallback(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_detail);

        mFrag = (GuideDetailFrag) getSupportFragmentManager().findFragmentByTag(FRAG_DETAIL);
        if (mFrag == null) {
            String id = getIntent().getStringExtra(EXTRA_GUIDE_ID);
            if (id == null || LfyMaster.getInstance().getCatalogManager().findGuideById(id) == null) {
                finish();
                return;
            }
            mFrag = GuideDetailFrag.newInstance(id);
            getSupportFragmentManager().beginTransaction().add(R.id.main, mFrag, FRAG_DETAIL).commit();
        }
        if (mFrag.getMGuide() != null) {
            setTitle(mFrag.getMGuide().getDefaultLocale().getTitle());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallback.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCallback.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCallback.destroy();
    }

    @Override
    protected void navUpInternal() {
        // Opened for a redeemed code or a deep link: back to the main screen that opened it.
        if (getIntent().getBooleanExtra(FROM_REDEEM, false)) {
            finish();
            return;
        }
        boolean fromMap = getIntent().getBooleanExtra(FROM_MAP, false);
        if (GuideApp.sIsTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The two-pane main screen reopens the map or the activities list in its right pane.
            NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(fromMap ? "map" : "activities", true));
        } else {
            Intent intent = fromMap ? new Intent(this, MapActivity.class)
                    : IconListActivity.getIntent(this, PersonalActivities.class);
            finish();
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    @Override
    public GuideDetailCallback getCallback() {
        return mCallback;
    }

    @Override
    public GuideDetailFrag getCurrentFrag() {
        return mFrag;
    }

    /**
     * One guide per screen: every position is that guide.
     */
    @Override
    public LfyCatalogItem getGuide(int position) {
        return mFrag.getGuide();
    }

    @Override
    public int indexOfGuide(LfyCatalogItem guide) {
        return 0;
    }

    // NicknameDialog asks its host; the guide's callback answers.
    @Override
    public String getNickName() {
        return mCallback.getNickName();
    }

    @Override
    public String getEmail() {
        return mCallback.getEmail();
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        return mCallback.getDisclaimer(dialog);
    }

    @Override
    public boolean shouldDisableNickname() {
        return mCallback.shouldDisableNickname();
    }

    @Override
    public boolean shouldAskForEmail() {
        return mCallback.shouldAskForEmail();
    }

    @Override
    public boolean canPlaySolo() {
        return mCallback.canPlaySolo();
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String name, String email, boolean playSolo) {
        mCallback.onEnterNickName(dialog, name, email, playSolo);
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        mCallback.onCancel(dialog);
    }

    @Override
    public void onRedeemDetach() {
    }

    @Override
    public void openRedeemGuide(LfyCatalogItem tour) {
        startActivity(new Intent(this, GuideDetailActivity.class).putExtra(EXTRA_GUIDE_ID, tour.getId()).putExtra(FROM_REDEEM, true));
    }
}
