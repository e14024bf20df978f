/*
 * Builds one waypoint detail page from the arguments that newInstance packs: a title, an HTML
 * subtitle, a score badge, an image sized to the screen, an optional video surface and a bottom
 * padding. Playback is not done here. The host activity must implement ContentFragmentCallback,
 * and it receives play clicks, fullscreen results and every TextureView surface event. The
 * activity then drives the page through startVideo, hideVideo, showVideo and videoSizeChanged.
 * These do nothing before onCreateView or after onDestroyView, and the video ones also do nothing
 * when no video surface was set up.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imageutils.BitmapUtil;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.R;
import com.cynovik.guide.game.view.ImageScore;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.pixplicity.htmlcompat.HtmlCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ContentFragment extends Fragment implements TextureView.SurfaceTextureListener {
    private static final String TAG = "ContentFragment";
    /**
     * Argument keys: newInstance writes them, and onCreateView, getPaddingBottom and stopVideo
     * read them back, so writer and readers must stay in step.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_SCORE = "score";
    private static final String ARG_DEFAULT_IMAGE = "default_image";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_AUDIO = "audio";
    private static final String ARG_PADDING_BOTTOM = "paddingBottom";
    /**
     * Bound only when the media is video, and null otherwise or after onDestroyView, which is why
     * each video method checks it first.
     */
    private TextureView mTextureView;
    private ImageView mPlayBtn;

    public ContentFragment() {
    }

    /**
     * Files are stored as absolute path strings, and a null file is stored as null, which later
     * reads like an empty path. A score of 0 hides the badge, and a defaultImage of 0 means there
     * is no fallback image.
     */
    public static ContentFragment newInstance(String title, String subtitle, int score,
                                              File image, int defaultImage, File audio, int bottomPadding) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putInt(ARG_SCORE, score);
        args.putString(ARG_IMAGE, image != null ? image.getAbsolutePath() : null);
        args.putInt(ARG_DEFAULT_IMAGE, defaultImage);
        args.putString(ARG_AUDIO, audio != null ? audio.getAbsolutePath() : null);
        args.putInt(ARG_PADDING_BOTTOM, bottomPadding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_content, container, false);
        Bundle args = getArguments();

        String title = args.getString(ARG_TITLE, null);
        // A null or empty title hides the view instead of leaving a blank line.
        if (StringUtils.isNotEmpty(title)) {
            ((TextView) root.findViewById(R.id.waypoint_title)).setText(title);
        } else {
            root.findViewById(R.id.waypoint_title).setVisibility(View.GONE);
        }

        String subtitle = args.getString(ARG_SUBTITLE, null);
        if (StringUtils.isNotEmpty(subtitle)) {
            ((TextView) root.findViewById(R.id.waypoint_subtitle)).setText(HtmlCompat.fromHtml(getActivity(), subtitle, 0));
        } else {
            root.findViewById(R.id.waypoint_subtitle).setVisibility(View.GONE);
        }

        int score = args.getInt(ARG_SCORE, 0);
        // Score 0 means nothing was found, so both the badge and its heading are hidden.
        if (score != 0) {
            ((ImageView) root.findViewById(R.id.treasure_found_item))
                    .setImageDrawable(new ImageScore(getActivity(), score));
        } else {
            root.findViewById(R.id.treasure_found_item).setVisibility(View.GONE);
            root.findViewById(R.id.treasure_found_item_title).setVisibility(View.GONE);
        }

        String imagePath = args.getString(ARG_IMAGE, null);
        int defaultImage = args.getInt(ARG_DEFAULT_IMAGE, 0);
        setupWaypointImage(container, ((SimpleDraweeView) root.findViewById(R.id.waypoint_image)), imagePath, defaultImage);

        String audioPath = args.getString(ARG_AUDIO, null);
        mPlayBtn = (ImageView) root.findViewById(R.id.btn_play_waypoint_video);
        // Only video gets a surface and a working play button, and for plain audio the button is
        // hidden.
        if (TourGuideMediaPlayer.isVideo(audioPath)) {
            mTextureView = (TextureView) root.findViewById(R.id.waypoint_texture_view);
            mTextureView.setSurfaceTextureListener(this);
            mTextureView.setVisibility(View.VISIBLE);
            mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button hides itself so it does not sit over the playing video, and then
                    // asks the host to start. getActivity() is null once the fragment is detached.
                    view.setVisibility(View.GONE);
                    ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
                    if (activity != null) {
                        activity.startAudio();
                    }
                }
            });
        } else {
            mPlayBtn.setVisibility(View.GONE);
        }

        // Only the bottom padding is set, and the other three sides are forced to 0.
        root.findViewById(R.id.waypoint_detail).setPadding(0, 0, 0, getPaddingBottom());

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references stops a fragment kept in the back stack from holding dead
        // views, and it turns the view methods into no-ops.
        mTextureView = null;
        mPlayBtn = null;
    }

    private int getPaddingBottom() {
        // The default is 10dp in pixels, for example density 2.0 gives 20px. newInstance always
        // stores the key, so the default applies only to arguments built some other way.
        int defaultPadding = (int) (getResources().getDisplayMetrics().density * 10);
        return getArguments().getInt(ARG_PADDING_BOTTOM, defaultPadding);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extras "extra_position" and "extra_playing" must match the
        // ones used by the activity that returns this result.
        if (requestCode == FullscreenVideo.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Example with a duration of 120000: a returned 120000 means the video finished,
                // so it seeks to 0; a returned 0 leaves the position alone; 45000 seeks to 45000.
                int position = data.getIntExtra("extra_position", 0);
                ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
                if (activity != null) {
                    if (position == activity.getDuration()) {
                        activity.seekTo(0);
                    } else if (position != 0) {
                        activity.seekTo(position);
                    }

                    boolean playing = data.getBooleanExtra("extra_playing", false);
                    // Playback resumes here only if it was still running when fullscreen closed.
                    if (playing) {
                        activity.startAudio();
                    }
                }
            }
        }
    }

    /**
     * Reuses the click path so hiding the button and calling startAudio happen the same way as a
     * tap. Without a listener (non-video) or without a view it does nothing.
     */
    public void startVideo() {
        if (mPlayBtn != null) {
            mPlayBtn.performClick();
        }
    }

    public void hidePlayBtn() {
        if (mPlayBtn != null) {
            mPlayBtn.setVisibility(View.GONE);
        }
    }

    public void showPlayBtn() {
    }

    public void stopVideo() {
        // Reads the path from the arguments rather than the views, so it still works after the
        // view is destroyed.
        FullscreenVideo.stopFullscreenVideo(getArguments().getString(ARG_AUDIO, null));
    }

    public void videoSizeChanged(Point video) {
        if (mTextureView != null) {
            // Sets the width to the screen and keeps the video's aspect ratio, for example
            // 1280x720 at width 1080 gives 1080*720/1280 = 607 (integer division drops the .5).
            int currentWidth = getResources().getDisplayMetrics().widthPixels;
            mTextureView.getLayoutParams().width = currentWidth;
            mTextureView.getLayoutParams().height = currentWidth * video.y / video.x;
            mTextureView.requestLayout();
        }
    }

    public void hideVideo() {
        if (mTextureView != null) {
            mTextureView.setVisibility(View.GONE);
        }
    }

    public void showVideo() {
        if (mTextureView != null) {
            mTextureView.setVisibility(View.VISIBLE);
        }
    }

    private void setupWaypointImage(ViewGroup container, SimpleDraweeView iv, String file, int defaultImage) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The shorter display side is used, so the image width is the same in portrait and
        // landscape.
        int minSide = Math.min(dm.widthPixels, dm.heightPixels);

        if (StringUtils.isNotEmpty(file)) {
            FileInputStream fis = null;
            File image = new File(file);
            try {
                fis = FileUtils.openInputStream(image);
                // Only the image's dimensions are decoded here to size the view, and Fresco loads
                // the pixels later from the file URI.
                Pair<Integer, Integer> dim = BitmapUtil.decodeDimensions(fis);
                // Unreadable image: fall back to the default image below
                if (dim != null) {
                    iv.getLayoutParams().width = minSide;
                    // Keeps the image's aspect ratio, for example an 800x600 image with minSide
                    // 1080 gives a height of 600*1080/800 = 810.
                    iv.getLayoutParams().height = dim.second * minSide / dim.first;
                    iv.setImageURI(Uri.fromFile(image));
                    // Returning skips the fallback below, and the finally block still closes the
                    // stream.
                    return;
                }
            } catch (IOException e) {
                // A missing or unreadable file falls through to the default image.
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fis);
            }
        }

        if (defaultImage != 0) {
            iv.getLayoutParams().width = minSide;
            // The default image gets a fixed 4:3 box, for example minSide 1080 gives a height of
            // 810.
            iv.getLayoutParams().height = minSide * 3 / 4;
            iv.setImageURI(Uri.parse("res:///" + defaultImage));
        } else {
            // With no usable file and no default, the image is removed from the layout.
            iv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each surface event passes this fragment along, so a host that shows several pages knows
        // whose surface it is.
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null) {
            activity.onSurfaceTextureAvailable(this, surfaceTexture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null) {
            activity.onSurfaceTextureSizeChanged(this, surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null) {
            return activity.onSurfaceTextureDestroyed(this, surfaceTexture);
        }

        // When detached, returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null) {
            activity.onSurfaceTextureUpdated(this, surfaceTexture);
        }
    }

    /**
     * Contract the host activity must implement. getActivity() is cast to it directly, so a host
     * without it fails with ClassCastException on the first click, result or surface event.
     */
    public static interface ContentFragmentCallback {

        void startAudio();

        void pauseAudio();

        /**
         * Compared directly with the "extra_position" value in onActivityResult, so both must use
         * the same units.
         */
        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        void onSurfaceTextureAvailable(ContentFragment fragment, SurfaceTexture surface, int width, int height);

        void onSurfaceTextureSizeChanged(ContentFragment fragment, SurfaceTexture surface, int width, int height);

        boolean onSurfaceTextureDestroyed(ContentFragment fragment, SurfaceTexture surface);

        void onSurfaceTextureUpdated(ContentFragment fragment, SurfaceTexture surface);
    }
}
