/*
 * Shows one content item of an indoor guide as a swipeable pager of pages above a player bar that
 * drives a foreground media player and a background audio player. The host activity must implement
 * ContentInterface; onAttach reads the content index from the arguments and gets the players, and
 * onCreateView builds the bar and the pager. Page position is always content index plus one. A
 * page change starts from a swipe or from the previous/next buttons and goes to the host through
 * activateContent. setContentIndex then starts the new audio and moves the pager.
 * mPendingItemIndex holds the requested page until the pager settles, or until the media is
 * prepared or fails.
 */
package com.cynovik.museum.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.game.AudioPlayer;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.museum.view.IndoorPlayerBar;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;

public class IndoorContentFrag extends Fragment implements TourGuideMediaPlayer.MediaPlayerCallback,
        ViewPager.OnPageChangeListener {
    private static final String TAG = IndoorContentFrag.class.getName();

    /**
     * Contract the host activity must fulfil; onAttach casts the attaching context to it, so any
     * other host fails with ClassCastException.
     */
    public interface ContentInterface {
        Content getContent(int i);

        int getContentCount();

        void activateContent(int i);

        void onMediaPlayed(int i);

        void onChallengeClicked();

        boolean showPreviousNextButtons();

        boolean shouldToggle(boolean sticky);
    }

    /**
     * Sentinel for "no page switch pending"; the checks use equality or "greater than", so any
     * real page number, including 0, counts as pending.
     */
    private static final int INVALID_ITEM_INDEX = -100;

    private TourGuideMediaPlayer mPlayer;

    /**
     * Content index, -1 until one is set; it is mirrored into the arguments so a recreated
     * fragment starts on the same item.
     */
    private int mContentIndex = -1;
    private int mPendingItemIndex = INVALID_ITEM_INDEX;

    private AudioPlayer mBackgroundPlayer;
    private IndoorPlayerBar mPlayerBar;
    private ViewPager mViewPager;

    private ContentInterface mCallback;
    private Content mContent;

    private static final String ARG_CONTENT_INDEX = "arg_content_index";
    private static final String ARG_SHOW_CONTENT = "arg_show_content";
    /**
     * Treasure status received before the player bar exists; onCreateView applies it and then
     * clears it.
     */
    private String mChallengeStatus;
    /**
     * Player bar height in pixels, taken from a dimension until the bar's first layout reports the
     * real height; pages use it as bottom padding.
     */
    private int mPlayerBarHeight;

    public IndoorContentFrag() {
    }

    public static IndoorContentFrag newInstance(int contentIndex, boolean showContent) {
        IndoorContentFrag fragment = new IndoorContentFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_INDEX, contentIndex);
        args.putBoolean(ARG_SHOW_CONTENT, showContent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        // A fragment declared in a layout has no arguments; giving it a bundle here keeps the
        // later getArguments() calls from returning null, and it shows content only in horizontal
        // orientation.
        if (savedInstanceState == null && getArguments() == null) {
            Bundle args = new Bundle();
            args.putBoolean(ARG_SHOW_CONTENT, IndoorGuideActivity.isHorizontal(getResources().getConfiguration()));
            setArguments(args);
        }
    }

    public void setContentVisibility(boolean show) {
        if (mViewPager != null) {
            mViewPager.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (mPlayerBar != null) {
            mPlayerBar.setShowOnlyPlayer(show);
        }
    }

    /**
     * Switches to a new content item: restarts the audio, updates the bar and moves the pager. If
     * the content is unchanged, it only clears a pending switch and, when unlocked, refreshes the
     * treasure status and shows the content.
     */
    public void setContentIndex(int contentIndex, boolean isUnlocked, String status) {
        if (mContentIndex != contentIndex) {
            mContentIndex = contentIndex;
            getArguments().putInt(ARG_CONTENT_INDEX, mContentIndex);
        }

        // Without a host, only the index is stored; onAttach reads it back from the arguments.
        if (mCallback == null)
            return;
        Content content = mCallback.getContent(mContentIndex);
        if (content != mContent) {
            mContent = content;

            // With no audio file, a null path is passed to the player.
            String audioPath = null;
            if (mContent.getAudioFile() != null) {
                audioPath = mContent.getAudioFile().getAbsolutePath();
            }
            boolean started = mPlayer.playMedia(audioPath, content.autoPlayAudio());
            if (content instanceof IndoorFloor) {
                IndoorFloor floor = (IndoorFloor) content;
                mBackgroundPlayer.playAudio(floor.getBackgroundAudio(), true,
                        floor.loopBackgroundAudio(), null);
            }

            if (mPlayerBar != null) {
                mPlayerBar.setContent(mContent, isUnlocked, status);
            }

            if (mViewPager != null) {
                // If a pending switch already targets this page and playback started, the pager is
                // left alone here, and onPrepared or onError finishes the scroll; otherwise it
                // moves now, animated only if the switch was pending.
                int targetIndex = contentIndex + 1;    // pages are offset by one from content indices
                if (mPendingItemIndex != targetIndex || !started) {
                    mViewPager.getAdapter().notifyDataSetChanged();
                    setCurrentItem(targetIndex, mPendingItemIndex == targetIndex);
                }
            }
        } else {
            // Same content again: any pending switch is dropped.
            mPendingItemIndex = INVALID_ITEM_INDEX;
            if (isUnlocked && mPlayerBar != null) {
                mPlayerBar.setTreasureStatus(status);
                mPlayerBar.showContent();
            }
        }

        if (mPlayerBar != null) {
            mPlayerBar.setShowPreviousNext(getButtonState());
        }
    }

    public void updateTreasureStatus(String status) {
        mChallengeStatus = null;
        if (mPlayerBar != null) {
            mPlayerBar.setTreasureStatus(status);
        } else {
            mChallengeStatus = status;
        }
    }

    public Content getContent() {
        return mContent;
    }

    public int getContentIndex() {
        return mContentIndex;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContentIndex = getArguments().getInt(ARG_CONTENT_INDEX, -1);
        mCallback = (ContentInterface) context;
        mContent = mCallback.getContent(mContentIndex);
        mPlayer = IndoorGuideActivity.getPlayer(this);
        if (mPlayer != null) {
            mPlayer.setFadeAudios(true);
            mPlayer.setSaveProgress(BuildConfig.SAVE_INDOOR_AUDIO_PROGRESS);
        }
        mBackgroundPlayer = AudioPlayer.getInstance(context);
    }

    /**
     * Chooses which navigation buttons to show; the first item is checked before the last. With 5
     * items: index 0 gives NEXT, index 2 gives ALL, index 3 gives PREVIOUS. With 2 items, index 0
     * still gives NEXT.
     */
    private PlayerBar.PreviousNextButtonState getButtonState() {
        if (!mCallback.showPreviousNextButtons()) {
            return PlayerBar.PreviousNextButtonState.NONE;
        }
        if (mContentIndex <= 0) {
            return PlayerBar.PreviousNextButtonState.NEXT;
        } else if (mContentIndex >= mCallback.getContentCount() - 2) {
            return PlayerBar.PreviousNextButtonState.PREVIOUS;
        }
        return PlayerBar.PreviousNextButtonState.ALL;
    }

    /**
     * Bridges the player bar to the two players and to page navigation; while a view exists, the
     * bar holds this as its only callback.
     */
    private PlayerBar.PlayerBarCallback mPlayerBarCallback = new PlayerBar.PlayerBarCallback() {
        @Override
        public void start() {
            // Playback that ended at the last position is rewound to the start before restarting.
            if (mPlayer.getCurrentPosition() == mPlayer.getDuration())
                mPlayer.seekTo(0);
            mPlayer.start();
            mBackgroundPlayer.start();
        }

        @Override
        public void pause() {
            mPlayer.pause();
            mBackgroundPlayer.pause();
        }

        @Override
        public int getDuration() {
            return mPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            mPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            // The player reporting that it can pause is taken to mean it is playing.
            return mPlayer.canPause();
        }

        @Override
        public void toggleFullscreen() {
        }

        @Override
        public boolean isFullscreen() {
            return false;
        }

        @Override
        public boolean isCompleted() {
            return mPlayer.isCompleted();
        }

        // Ignored while a switch is pending. Otherwise the target is the previous page, and the
        // host activates its content index, for example page 3 gives pending page 2 and content 1.
        @Override
        public void onPreviousClicked() {
            if (mPendingItemIndex != INVALID_ITEM_INDEX)
                return;
            mPendingItemIndex = mViewPager.getCurrentItem() - 1;
            mCallback.activateContent(mPendingItemIndex - 1);
        }

        @Override
        public void onNextClicked() {
            if (mPendingItemIndex != INVALID_ITEM_INDEX)
                return;
            // For example current page 3 gives pending page 4 and activates content 3.
            mPendingItemIndex = mViewPager.getCurrentItem() + 1;
            mCallback.activateContent(mPendingItemIndex - 1);
        }

        @Override
        public void showContent() {
            // In non-horizontal orientation, the host is asked to toggle the content instead.
            if (!IndoorGuideActivity.isHorizontal(getResources().getConfiguration()) && mCallback != null)
                mCallback.shouldToggle(false);
        }

        @Override
        public void onChallengeClicked() {
            if (mCallback != null)
                mCallback.onChallengeClicked();
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            // The real height replaces the dimension default and is used for later page padding.
            mPlayerBarHeight = bottom - top;
            Log.d(TAG, "onLayoutChange, player bar height: " + mPlayerBarHeight);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_indoor_content_detail, container, false);
        mPlayerBar = view.findViewById(R.id.layout);
        mViewPager = view.findViewById(R.id.content_pager);

        // Default height for pages created before the bar's first layout.
        mPlayerBarHeight = getResources().getDimensionPixelSize(R.dimen.indoor_guide_bottom_bar);

        // Visibility comes from the arguments: set by newInstance, or by onInflate for
        // layout-declared fragments.
        setContentVisibility(getArguments().getBoolean(ARG_SHOW_CONTENT, false));
        mPlayerBar.setCallback(mPlayerBarCallback);
        mPlayerBar.setContent(mContent, false, mChallengeStatus);
        mPlayerBar.setShowPreviousNext(getButtonState());

        // Pages are child fragments; each page maps to content position - 1.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return mCallback != null ? mCallback.getContentCount() : 0;
            }

            // A page belongs to its content, not to its position: after a floor change
            // notifyDataSetChanged must bring the pages of the floor now shown.
            @Override
            public long getItemId(int position) {
                return System.identityHashCode(mCallback.getContent(position - 1));
            }

            @Override
            public int getItemPosition(Object object) {
                // Every page is reported as changed, so notifyDataSetChanged rebuilds all pages
                // from the current content list.
                return POSITION_NONE;
            }

            @Override
            public Fragment getItem(int position) {
                Content content = mCallback.getContent(position - 1);
                // A region that is locked and not yet completed gets a text placeholder page
                // instead of its content.
                if (content instanceof IndoorRegion) {
                    IndoorRegion region = (IndoorRegion) content;
                    if (region.isLocked() && !region.isCompleted()) {
                        Bundle args = new Bundle();
                        args.putString(TextViewFragment.ARG_TEXT,
                                getString(R.string.future_pin_popup_snippet));
                        Fragment frag = new TextViewFragment();
                        frag.setArguments(args);
                        return frag;
                    }
                }

                if (content.getPageFile() != null) {
                    Bundle args = new Bundle();
                    args.putString(WebViewFragmentWithPadding.ARG_WEBVIEW_URL, "file:///" + content.getPageFile().getAbsolutePath());
                    args.putString(WebViewFragmentWithPadding.ARG_TITLE, content.getTitle());
                    Fragment frag = new WebViewFragmentWithPadding();
                    frag.setArguments(args);
                    return frag;
                } else {
                    return ContentFragment.newInstance(content.getTitle(),
                            content.getSubtitle(), 0, content.getImageFile(), 0, null,
                            mPlayerBarHeight);
                }
            }
        });
        // Set without animation, so the pager opens directly on the current item.
        mViewPager.setCurrentItem(mContentIndex + 1);    // pages are offset by one from content indices
        mViewPager.addOnPageChangeListener(this);

        mChallengeStatus = null;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment receives player events only while resumed.
        mPlayer.setMediaCallback(this);
        mPlayerBar.update(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bar and the pager are released here, so later player events see null views and skip
        // UI work.
        mPlayerBar.setCallback(null);
        mPlayerBar = null;
        mViewPager.setAdapter(null);
        mViewPager.removeOnPageChangeListener(this);
        mViewPager = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // References to the host and the players are dropped; callbacks check mCallback for null.
        mCallback = null;
        mPlayer = null;
        mBackgroundPlayer = null;
    }

    @Override
    public void onPrepared(String url) {
        if (mPlayerBar != null) {
            mPlayerBar.update(true);
        }
        // A pending switch completes with an animated scroll once the new media is ready.
        if (mViewPager != null && mPendingItemIndex > INVALID_ITEM_INDEX) {
            mViewPager.getAdapter().notifyDataSetChanged();
            setCurrentItem(mPendingItemIndex, true);
        }
    }

    @Override
    public void onStart(String url) {
    }

    @Override
    public void onMediaPlayed(String url) {
        if (mPlayerBar != null) {
            mPlayerBar.onComplete();
        }
        // The host is told which content index finished playing.
        if (mCallback != null) {
            mCallback.onMediaPlayed(mContentIndex);
        }
    }

    @Override
    public void showVideoDisplay() {
    }

    @Override
    public void hideVideoDisplay() {
    }

    @Override
    public void onError(String url) {
        if (mPlayerBar != null) {
            mPlayerBar.onError();
        }
        // A failed load still completes the pending switch, so navigation does not stall on bad
        // audio.
        if (mViewPager != null && mPendingItemIndex > INVALID_ITEM_INDEX) {
            mViewPager.getAdapter().notifyDataSetChanged();
            setCurrentItem(mPendingItemIndex, true);
        }
    }

    @Override
    public void onAudioFocusLoss() {
        if (mPlayerBar != null) {
            mPlayerBar.update(true);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    /**
     * Moves the pager and clears the pending switch right away when no animation will follow (same
     * page or instant jump); otherwise onPageScrollStateChanged clears it when scrolling settles.
     */
    private void setCurrentItem(int index, boolean smoothScroll) {
        int currentItem = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(index, smoothScroll);

        if (currentItem == index || !smoothScroll) {
            mPendingItemIndex = INVALID_ITEM_INDEX;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When scrolling settles with nothing pending, the user swiped: that page becomes pending
        // and its content is activated. A setContentIndex for the same page with audio started
        // then skips moving the pager again.
        if (state == ViewPager.SCROLL_STATE_IDLE && mCallback != null) {
            if (mPendingItemIndex == INVALID_ITEM_INDEX) {
                mPendingItemIndex = mViewPager.getCurrentItem();
                mCallback.activateContent(mPendingItemIndex - 1);
            } else {
                // a pending switch has settled, clear it
                mPendingItemIndex = INVALID_ITEM_INDEX;
            }
        }
    }

    /**
     * Page that shows a local HTML file and pads its bottom so the text is not hidden under the
     * player bar.
     */
    public static class WebViewFragmentWithPadding extends Fragment {
        private static final String ARG_TITLE = "arg_title";
        private static final String ARG_WEBVIEW_URL = "arg_webview_url";

        private boolean mPageFinished;

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mPageFinished = false;
            WebView webView = new WebView(getContext());
            webView.setContentDescription(getArguments().getString(ARG_TITLE, "Content"));
            // JavaScript is needed here, because the padding is applied with evaluateJavascript.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links open inside this WebView instead of an external browser.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Padding can be applied only after the page body exists.
                    mPageFinished = true;
                    updatePagePadding();
                }
            });
            webView.loadUrl(getArguments().getString(ARG_WEBVIEW_URL));
            return webView;
        }

        private void updatePagePadding() {
            // evaluateJavascript requires API 19 (KITKAT) or later; older devices get no padding.
            if (mPageFinished && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                WebView webView = (WebView) getView();
                if (webView != null) {
                    IndoorContentFrag parent = (IndoorContentFrag) getParentFragment();
                    // Converts pixels to CSS pixels by dividing by the density, for example 168 px
                    // at density 3.0 gives "56.0px"; the cast assumes this page sits in an
                    // IndoorContentFrag's pager.
                    String padding = "document.body.style.paddingBottom = '"
                            + parent.mPlayerBarHeight / getResources().getDisplayMetrics().density + "px';";
                    webView.evaluateJavascript(padding, value -> {
                        // ignore the return value
                    });
                }
            }
        }
    }

    /**
     * Placeholder page that shows the text from ARG_TEXT centred, black, at 20 sp.
     */
    public static class TextViewFragment extends Fragment {
        public static final String ARG_TEXT = "arg_text";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setText(R.string.future_pin_popup_snippet);
            textView.setTextSize(20);
            textView.setTextColor(Color.BLACK);
            textView.setText(getArguments().getString(ARG_TEXT));
            return textView;
        }
    }
}
