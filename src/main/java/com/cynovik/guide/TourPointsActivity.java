/*
 * Pages through the tour's locations, one page per entry of the static sLocations list, and keeps
 * that pager in step with the shared TourGuideActivity held in sTourGuide. Both statics must be
 * assigned before the activity is created; onDestroy clears them. Media and UI events arrive from
 * EventBus on the main thread in accept, which forwards them to the PlayerBar and to the page
 * currently shown. PlayerBar callbacks drive the guide's shared player and keep the guide's
 * play/pause button in sync. Surface textures reported by the content page are handed to that
 * player so video can render inside the pager.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.map.MapToolbar;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.tour.MappedLocation;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements Consumer of its own event enum so the EventBus subscription can deliver events
 * straight to accept.
 */
public class TourPointsActivity extends BaseNavUpActivity implements ViewPager.OnPageChangeListener, ContentFragment.ContentFragmentCallback, Consumer<TourPointsActivity.TourPointsEventType> {
    private static final String TAG = TourPointsActivity.class.getName();

    /**
     * Pager index N shows sLocations.get(N); a null list means there is nothing to page, and
     * onCreate and onResume both bail out on it.
     */
    static List<MappedLocation> sLocations;
    /**
     * Source of mActiveLocation, mAudioPlayer, mTour and mBtnPlayPause, which are read and written
     * throughout this class.
     */
    static TourGuideActivity sTourGuide;

    /**
     * True from a successful onCreate until onDestroy; it stays false when onCreate bails out for
     * lack of locations.
     */
    public static boolean sAppeared = false;

    private ViewPager mViewPager;
    /**
     * Set by the adapter's setPrimaryItem; it may not be a ContentFragment, so every media call
     * checks instanceof first.
     */
    private Fragment mCurrentFragment;
    /**
     * Non-null only between showVideoDisplay and hideVideoDisplay, so a hide stops the page's
     * video at most once per show.
     */
    private String mCurrentVideoPath;
    private PlayerBar mPlayerBar;
    
    /**
     * Last texture the page reported; it is kept so showVideoDisplay can hand the player a fresh
     * Surface without waiting for a new texture.
     */
    private SurfaceTexture mSavedSurfaceTexture;
    /**
     * Disposed and nulled in onDestroy so events stop reaching a destroyed activity.
     */
    private Disposable mSubscriber;

    enum TourPointsEventType {
        SHOW_AUDIO_CONTROLLER, HIDE_AUDIO_CONTROLLER, SHOW_VIDEO_DISPLAY, HIDE_VIDEO_DISPLAY,
        VIDEO_SIZE_CHANGED, MEDIA_STARTED, MEDIA_COMPLETED, MEDIA_ERROR, ACTIVE_PIN, CLOSE_TOUR_POINTS, AUDIO_FOCUS_LOSS
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means no pager, no subscription and no sAppeared flag
        // exist for this instance.
        if (sLocations == null) {
            navUp();
            return;
        }
        setContentView(R.layout.activity_tourpoints);
        initViewPager();
        initAudioController();
        // observeOn(mainThread) is needed because accept touches views and fragments.
        mSubscriber = EventBus.getInstance().subscribeFor(TourPointsEventType.class).observeOn(AndroidSchedulers.mainThread()).subscribe(this);
        sAppeared = true;
        if (sLocations != null && sTourGuide != null) {
            int locationIndex = sTourGuide.mActiveLocation;
            // Only logs the opened point when the active index is within the list, so an
            // out-of-range index skips logging rather than throwing.
            if (locationIndex >= 0 && locationIndex < sLocations.size()) {
                EventUtil.logPointOpened(this, sTourGuide.mTour.getId(), EventUtil.GuideType.OUTDOOR, sLocations.get(sTourGuide.mActiveLocation).getLocalId());
            }
        }
    }

    @Override
    protected void navUpInternal() {
        // Reuses the TourGuideActivity already in the back stack and clears anything above it.
        NavUtils.navigateUpTo(this, new Intent(this, TourGuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private void initViewPager() {
        // Density converts 80 dp to pixels for the location fragment; for example, a density of
        // 2.0 gives 160 px.
        final float density = getResources().getDisplayMetrics().density;
        mViewPager = findViewById(R.id.tourpoints_pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            if (sLocations == null) {
                return null;
            }
            return Utils.getLocationFragment(sLocations.get(position),
                    R.drawable.placeholder_place, true, (int) (80 * density));
        }

        @Override
        public int getCount() {
            // Zero pages once sLocations is cleared, which keeps getItem from being asked for a
            // position.
            return getLocationSize();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The primary item is the page on screen; caching it lets media events reach the
            // visible page.
            mCurrentFragment = (Fragment) object;
        }
        });

        // Only onPageScrollStateChanged does work; the other two listener methods are empty.
        mViewPager.addOnPageChangeListener(this);
    }

    private void initAudioController() {
        mPlayerBar = findViewById(R.id.tourpoints_player);
        mPlayerBar.setCallback(mPlayerControl);
    }

    /**
     * Sharing needs a local image file or a non-blank title at the guide's active location.
     */
    private boolean canShare() {
        if (sTourGuide == null || sLocations == null) {
            return false;
        }

        MappedLocation location = sLocations.get(sTourGuide.mActiveLocation);
        return location.getLocalImageUrl() != null || StringUtils.isNotBlank(location.getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tourpoints_activity, menu);
        // Both items are hidden or shown by build flags; share also needs canShare at inflation
        // time.
        menu.findItem(R.id.action_directions).setVisible(BuildConfig.ENABLE_DIRECTIONS);
        menu.findItem(R.id.btn_share).setVisible(BuildConfig.SHOW_FACEBOOK_SHARE && canShare());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_directions:
                MappedLocation location = sLocations.get(sTourGuide.mActiveLocation);
                MapToolbar.navigateByGoogleMap(this, Utils.toLatLng(location.getPosition()));
                return true;
            case R.id.btn_share:
                // Rechecked on selection; returning false leaves the click unhandled when nothing
                // can be shared.
                if (!canShare()) {
                    return false;
                }
                MappedLocation locationForShare = sLocations.get(sTourGuide.mActiveLocation);
                Intent intent = new Intent(Intent.ACTION_SEND);
                File locationImageUrl = locationForShare.getLocalImageUrl();
                if (locationImageUrl != null) {
                    intent.setType("image/*");
                    Uri token = UploadPictureProvider.getUriForFile(TourPointsActivity.this, LfyMaster.getInstance().getPackageName() + ".fileprovider", locationImageUrl);
                    intent.putExtra(Intent.EXTRA_STREAM, token);
                } else {
                    intent.setType("text/plain");
                }
                if (StringUtils.isNotBlank(locationForShare.getTitle())) {
                    intent.putExtra(Intent.EXTRA_TEXT, locationForShare.getTitle());
                }
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
                // Logged once the chooser is started, whether or not the user completes the share.
                EventUtil.logShare(this, locationForShare.getLocalId());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Syncs the pager, title and player bar to a location index. With smoothScroll the player-bar
     * update is left to onPageScrollStateChanged, which runs it once the pager is idle; otherwise
     * it happens here.
     */
    void activePin(int position, boolean smoothScroll) {
        if (mViewPager != null) {
            // Refreshing the adapter first makes the page count reflect the current list before
            // setCurrentItem.
            mViewPager.getAdapter().notifyDataSetChanged();
            mViewPager.setCurrentItem(position, smoothScroll);
            updateTitle(position);
        }
        if (!smoothScroll) {
            updateAudioController(position);
        }
    }

    private void updateTitle(int position) {
        // Page 0 takes the tour's title and other pages take their location's title; a blank title
        // falls back to the generic guide or place string.
        String title = (position == 0) ? sTourGuide.mTour.getTitle() : sLocations.get(position).getTitle();
        if (sTourGuide == null || sLocations == null || StringUtils.isBlank(title)) {
            setTitle((position == 0) ? R.string.guide : R.string.place);
        } else {
            if (GuideApp.isLauschtour()) {
                setTitle(title);
                // When GuideApp.isLauschtour() is true, the activity title keeps the specific name
                // while the action bar text is overwritten with the generic label.
                getSupportActionBar().setTitle((position == 0) ? R.string.guide : R.string.place);
            } else {
                setTitle(title);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sLocations == null) {
            return;
        }
        // Re-syncs to the guide's active location without animation, so the player bar is
        // refreshed immediately.
        activePin(sTourGuide.mActiveLocation, false);
        // When prepared video is already loaded, the bar switches to video mode. After 100 ms the
        // page gets the video size, and its play button is hidden if playback is running.
        if (sTourGuide.mAudioPlayer.isPrepared() && sTourGuide.mAudioPlayer.isVideo()) {
            if (mPlayerBar != null) {
                mPlayerBar.setVideo(true);
            }
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshVideoSize();
                    // canPause serves as the "playing" signal here, the same test
                    // mPlayerControl.isPlaying uses.
                    if (sTourGuide.mAudioPlayer.canPause()) {
                        if (mCurrentFragment instanceof ContentFragment) {
                            ((ContentFragment) mCurrentFragment).hidePlayBtn();
                        }
                    }
                }
            }, 100);
        }

        if (mPlayerBar != null) {
            // The bar's state follows whether the shared player is prepared.
            mPlayerBar.update(sTourGuide.mAudioPlayer.isPrepared());
            mPlayerBar.setShowPreviousNext(getButtonState());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSubscriber != null) {
            mSubscriber.dispose();
            mSubscriber = null;
        }
        sAppeared = false;
        // Clearing the statics means a later creation navigates up unless they are assigned again.
        sLocations = null;
        sTourGuide = null;
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
            mViewPager = null;
        }
        if (mPlayerBar != null) {
            // Detaches mPlayerControl so the bar no longer calls into this finished activity.
            mPlayerBar.setCallback(null);
        }
    }

    private void refreshVideoSize() {
        Point size = sTourGuide.mAudioPlayer.getVideoSize();
        // A null size means no video size is known yet, so the page is left untouched.
        if (size != null) {
            if (mCurrentFragment instanceof ContentFragment) {
                ((ContentFragment) mCurrentFragment).videoSizeChanged(size);
            }
        }
    }

    @Override
    public void accept(TourPointsEventType type) throws Exception {
        switch (type) {
            case CLOSE_TOUR_POINTS:
                finish();
                break;
            case SHOW_AUDIO_CONTROLLER:
            case HIDE_AUDIO_CONTROLLER:
                if (mPlayerBar != null) {
                    // SHOW maps to update(true) and HIDE to update(false).
                    mPlayerBar.update(type == TourPointsEventType.SHOW_AUDIO_CONTROLLER);
                }
                break;
            case SHOW_VIDEO_DISPLAY:
                showVideoDisplay();
                break;
            case HIDE_VIDEO_DISPLAY:
                hideVideoDisplay();
                break;
            case VIDEO_SIZE_CHANGED:
                refreshVideoSize();
                break;
            case MEDIA_STARTED:
                // Playback started: the page's play overlay is hidden and the bar is shown as
                // active.
                if (mCurrentFragment instanceof ContentFragment) {
                    ((ContentFragment) mCurrentFragment).hidePlayBtn();
                }
                if (mPlayerBar != null) {
                    mPlayerBar.update(true);
                }
                break;
            case MEDIA_COMPLETED:
                // The play button is restored on completion only for video, since audio has no
                // overlay on the page.
                if (sTourGuide.mAudioPlayer.isVideo()) {
                    if (mCurrentFragment instanceof ContentFragment) {
                        ((ContentFragment)mCurrentFragment).showPlayBtn();
                    }
                }
                if (mPlayerBar != null) {
                    mPlayerBar.onComplete();
                }
                break;
            case MEDIA_ERROR:
                if (mPlayerBar != null) {
                    mPlayerBar.onError();
                }
                break;
            case ACTIVE_PIN:
                // Scrolls smoothly to the guide's active location; the bar update follows when the
                // scroll settles.
                activePin(sTourGuide.mActiveLocation, true);
                break;
            case AUDIO_FOCUS_LOSS:
                if (mPlayerBar != null) {
                    // After audio focus loss the bar is refreshed in its shown state so it
                    // reflects the player's new state.
                    mPlayerBar.update(true);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FullscreenVideo.REQUEST_CODE && resultCode == RESULT_OK) {
            // A successful fullscreen result is handed back to the guide; any other result goes to
            // the superclass.
            sTourGuide.handleFullscreenVideo(data, true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(ContentFragment contentFragment, SurfaceTexture surfaceTexture, int width, int height) {
        // Saved so showVideoDisplay can rebuild a Surface later; the player renders into the new
        // Surface.
        mSavedSurfaceTexture = surfaceTexture;
        sTourGuide.mAudioPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(ContentFragment contentFragment, SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(ContentFragment contentFragment, SurfaceTexture surfaceTexture) {
        // Only the saved texture detaches the player, so destroying another page's texture leaves
        // playback output alone.
        if (mSavedSurfaceTexture == surfaceTexture) {
            sTourGuide.mAudioPlayer.setSurface(null);
            mSavedSurfaceTexture = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(ContentFragment contentFragment, SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int currentItem = mViewPager.getCurrentItem();
            // A user swipe that lands on a different page makes that page the guide's active pin
            // and updates the title; the bar is refreshed in every idle case.
            if (currentItem != sTourGuide.mActiveLocation) {
                sTourGuide.activePin(currentItem, false, false);
                updateTitle(currentItem);
            }
            updateAudioController(currentItem);
        }
    }

    /**
     * Sets previous/next visibility and loads the location at position into the bar; it does
     * nothing when the bar or the list is absent.
     */
    private void updateAudioController(int position) {
        if (mPlayerBar == null || sLocations == null) {
            return;
        }
        mPlayerBar.setShowPreviousNext(getButtonState());
        MappedLocation location = sLocations.get(position);
        mPlayerBar.setContent(location, false, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sTourGuide != null) {
            TourGuideMediaPlayer audioPlayer = sTourGuide.mAudioPlayer;
            if (audioPlayer != null) {
                if (audioPlayer.isVideo()) {
                    // Video size is re-sent 100 ms after a configuration change, and only for
                    // video.
                    mViewPager.postDelayed(() -> refreshVideoSize(), 100);
                }
            }
        }
    }

    /**
     * When isLauschtour is true no buttons are shown. Otherwise page 0 gives NEXT, the last page
     * gives PREVIOUS and any page between gives ALL. With five locations, 0 gives NEXT, 4 gives
     * PREVIOUS and 2 gives ALL. With a single location, page 0 gives NEXT because the first test
     * wins.
     */
    private PlayerBar.PreviousNextButtonState getButtonState() {
        if (GuideApp.isLauschtour()) {
            return PlayerBar.PreviousNextButtonState.NONE;
        }
        int position = mViewPager.getCurrentItem();
        if (position <= 0) {
            return PlayerBar.PreviousNextButtonState.NEXT;
        }
        if (position >= getLocationSize() - 1) {
            return PlayerBar.PreviousNextButtonState.PREVIOUS;
        }
        return PlayerBar.PreviousNextButtonState.ALL;
    }

    private int getLocationSize() {
        return sLocations != null ? sLocations.size() : 0;
    }

    /**
     * Records the player's current media as the active video, starts video on the page and
     * reattaches any saved texture as a new Surface.
     */
    void showVideoDisplay() {
        if (mPlayerBar != null) {
            mPlayerBar.setVideo(true);
        }
        mCurrentVideoPath = sTourGuide.mAudioPlayer.getCurrentMedia();
        if (mCurrentFragment instanceof ContentFragment) {
            ((ContentFragment) mCurrentFragment).startVideo();
        }
        if (mSavedSurfaceTexture != null) {
            sTourGuide.mAudioPlayer.setSurface(new Surface(mSavedSurfaceTexture));
        }
    }

    void hideVideoDisplay() {
        if (mPlayerBar != null) {
            mPlayerBar.setVideo(false);
        }
        // Without a recorded path no video was shown through this activity, so only the bar mode
        // changes.
        if (mCurrentVideoPath != null) {
            if (mCurrentFragment instanceof ContentFragment) {
                ((ContentFragment) mCurrentFragment).stopVideo();
            }
            mCurrentVideoPath = null;
        }
    }

    @Override
    public void pauseAudio() {
        if (mPlayerControl.isPlaying()) {
            mPlayerControl.pause();
        }
    }

    @Override
    public void startAudio() {
        if (!mPlayerControl.isPlaying()) {
            mPlayerControl.start();
        }
    }

    @Override
    public int getDuration() {
        return mPlayerControl.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayerControl.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        mPlayerControl.seekTo(i);
    }

    /**
     * Bar callback that drives the guide's shared player and mirrors its state on the guide's
     * play/pause button: level 1 with the pause description while playing, level 0 with the play
     * description after pausing.
     */
    private PlayerBar.PlayerBarCallback mPlayerControl = new PlayerBar.PlayerBarCallback() {
        @Override
        public void start() {
            // The button is switched only when start reports success, so a failed start leaves it
            // showing play.
            if (sTourGuide.mAudioPlayer.start()) {
                sTourGuide.mBtnPlayPause.setImageLevel(1);
                sTourGuide.mBtnPlayPause.setContentDescription(getString(R.string.btn_pause_audio));
            }
        }

        @Override
        public void pause() {
            sTourGuide.mAudioPlayer.pause();
            sTourGuide.mBtnPlayPause.setImageLevel(0);
            sTourGuide.mBtnPlayPause.setContentDescription(getString(R.string.btn_play_audio));
        }

        @Override
        public boolean isPlaying() {
            return sTourGuide.mAudioPlayer.canPause();
        }

        @Override
        public boolean isCompleted() {
            return sTourGuide.mAudioPlayer.isCompleted();
        }

        @Override
        public int getDuration() {
            return sTourGuide.mAudioPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return sTourGuide.mAudioPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int i) {
            sTourGuide.mAudioPlayer.seekTo(i);
        }

        @Override
        public boolean isFullscreen() {
            // This bar is never fullscreen here; fullscreen runs in a separate activity started by
            // toggleFullscreen.
            return false;
        }

        @Override
        public void onChallengeClicked() {

        }

        @Override
        public void showContent() {

        }

        @Override
        public void toggleFullscreen() {
            // Passes the current media and position; the result returns through onActivityResult.
            FullscreenVideo.startFullscreenVideo(TourPointsActivity.this,
                    sTourGuide.mAudioPlayer.getCurrentMedia(), getCurrentPosition(), true);
        }

        @Override
        public void onPreviousClicked() {
            int currentPos = mViewPager.getCurrentItem();
            // Clamped at 0, so pressing previous on the first page re-applies page 0.
            activePin(Math.max(currentPos - 1, 0), true);
        }

        @Override
        public void onNextClicked() {
            int currentPos = mViewPager.getCurrentItem();
            // Clamped to the last index; for example, with 3 locations on page 2 it stays on 2,
            // and with no list it targets 0.
            activePin(Math.min(currentPos + 1, (sLocations != null ? sLocations.size() - 1 : 0)), true);
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        }
    };
}
