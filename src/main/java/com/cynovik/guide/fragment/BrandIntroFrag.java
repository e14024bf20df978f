/*
 * Builds an intro screen entirely in code. It shows either a static image read from assets, or an
 * intro video from the app's files directory with an optional preview image, a play button and a
 * custom media controller; a language switch button sits in the top-left corner. In the video
 * case, mVideoView and mController live only as long as the view: onPause stores the playback
 * position, onPrepared seeks back to it, and onActivityResult takes the position back from the
 * fullscreen player. A catalog-update subscription made in onCreateView rebuilds the language
 * button through LanguageRefreshConsumer and is disposed in onDestroyView.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.MainActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.model.MediaControllerProxy;
import com.cynovik.guide.view.MediaController;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BrandIntroFrag extends Fragment implements MediaPlayer.OnPreparedListener {

    private MediaController mController;
    private VideoView mVideoView;
    /**
     * Position in milliseconds that onPrepared seeks to; it starts at 1, and onPause and
     * onActivityResult both store 1 in place of 0.
     */
    private int mPosition = 1;
    /**
     * onPrepared posts its work through this handler, so the seek and pause run after the prepared
     * callback has returned.
     */
    private Handler mHandler = new Handler();

    private Disposable mDisposable;

    /**
     * The flag is kept in the arguments so it survives fragment recreation; true forces the video
     * layout even when INTRO_IMAGE is set.
     */
    public static BrandIntroFrag newInstance(boolean isDualPanel) {
        BrandIntroFrag frag = new BrandIntroFrag();
        Bundle args = new Bundle();
        args.putBoolean("is_dual_panel", isDualPanel);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Missing arguments count as a single panel.
        boolean isDualPanel = getArguments() != null &&
                getArguments().getBoolean("is_dual_panel", false);

        Context context = requireContext();
        FrameLayout view = new FrameLayout(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The image layout is used only when the build defines an intro image and the screen is
        // not dual panel; every other case builds the video layout.
        if (BuildConfig.INTRO_IMAGE != null && !isDualPanel) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            try {
                try (InputStream in = context.getAssets().open(BuildConfig.INTRO_IMAGE)) {
                    image.setImageDrawable(Drawable.createFromStream(in, BuildConfig.INTRO_IMAGE));
                }
            } catch (IOException e) {
                // A missing or unreadable asset is only logged; the ImageView is still added, with
                // no drawable.
                e.printStackTrace();
            }
            view.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Returns 0 when that package has no "video_preview" drawable; then no preview is
            // added and the video view stays visible from the start.
            final int preview = getResources()
                    .getIdentifier("video_preview", "drawable", "com.cynovik.guide.friend");
            if (preview != 0) {
                ImageView image = new ImageView(context);
                image.setImageResource(preview);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setAdjustViewBounds(true);
                view.addView(
                        image, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }

            final ImageView button = new ImageView(context);
            final MediaController mediaController = new MediaController(context);
            mController = mediaController;

            // Overrides start and pause to keep the play button in step: start makes the video
            // visible and hides the button, and pause shows the button again.
            VideoView videoView = new VideoView(context) {
                @Override
                public void start() {
                    super.start();
                    mVideoView.setVisibility(VISIBLE);
                    button.setVisibility(GONE);
                }

                @Override
                public void pause() {
                    super.pause();
                    button.setVisibility(VISIBLE);
                }
            };
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends, only the button is brought back so the user can play
                    // again.
                    button.setVisibility(View.VISIBLE);
                }
            });
            mVideoView = videoView;
            // The video is read from intro_movie.mp4 in the app's private files directory; this
            // class does not create that file.
            final Uri uri = Uri.fromFile(new File(context.getFilesDir(), "intro_movie.mp4"));
            videoView.setVideoURI(uri);
            if (preview != 0) {
                // With a preview, the video stays hidden until start() makes it visible, so the
                // preview image shows first.
                mVideoView.setVisibility(View.GONE);
            }
            mediaController.setVideo(true);
            mediaController.setMediaPlayer(new MediaController.VideoViewControl(videoView) {
                @Override
                public void toggleFullscreen() {
                    // Hands the URI and the current position to the fullscreen player; the result
                    // comes back to onActivityResult under FullscreenVideo.REQUEST_CODE.
                    FullscreenVideo.startFullscreenVideo(
                            BrandIntroFrag.this, uri, videoView.getCurrentPosition());
                }

                @Override
                public boolean isFullscreen() {
                    return false;
                }
            });
            videoView.setMediaController(new MediaControllerProxy(context, mediaController));
            // The fragment's own onPrepared handles the seek and pause once the video is ready.
            videoView.setOnPreparedListener(this);

            view.addView(videoView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            button.setImageResource(R.drawable.btn_play_movie);
            button.setScaleType(ImageView.ScaleType.CENTER);
            // Added after the video, so the button is drawn above the video and the preview.
            view.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.start();
                    mediaController.hide();
                    button.setVisibility(View.GONE);
                }
            });
        }
        // The language button is built now and rebuilt on each catalog update.
        initLanguageButton(context, view);
        // Each emission of catalog updates rebuilds the language button on the main thread; the
        // subscription holds the fragment, the view and the context until onDestroyView disposes
        // it.
        mDisposable = LfyMaster.getInstance().getCatalogManager().observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LanguageRefreshConsumer(this, view, context));
        return view;
    }

    /**
     * Adds a language button only when at least two languages exist. With exactly two it switches
     * directly to the one that is not the current default; with more it opens a single-choice
     * dialog. It is package-private so LanguageRefreshConsumer can call it again.
     */
    final void initLanguageButton(Context context, FrameLayout view) {
        List<Pair<String, String>> languages =
                LfyMaster.getInstance().getCatalogManager().getAppLanguages();
        // With a null list or a single language nothing is added; an existing button is not
        // removed here.
        if (languages == null || languages.size() < 2) {
            return;
        }
        TextView button = new TextView(context);
        button.setId(R.id.menu_language);
        if (languages.size() > 2) {
            button.setText(R.string.menu_language);
            button.setOnClickListener(v -> {
                // The list is fetched again at click time, so the dialog reflects the latest
                // catalog rather than the one that existed when the button was built.
                final List<Pair<String, String>> list =
                        LfyMaster.getInstance().getCatalogManager().getAppLanguages();
                final List<String> strings = new ArrayList<>(list.size());
                int selection = -1;
                for (Pair<String, String> pair : list) {
                    strings.add(pair.second);
                    if (StringUtils.equalsIgnoreCase(
                            pair.first, LfyMaster.getInstance().getDefaultLocale())) {
                        // selection stays -1 when no pair matches the default locale, and the
                        // dialog then opens with nothing checked.
                        selection = list.indexOf(pair);
                    }
                }
                MaterialDialog.Builder builder = new MaterialDialog.Builder(requireContext());
                builder.autoDismiss(true);
                builder.title(R.string.menu_language);
                builder.items(strings);
                builder.itemsCallbackSingleChoice(selection,
                        (dialog1, view1, which, text) -> {
                            ((MainActivity) requireActivity()).setNewLocale(list.get(which).first);
                            return true;
                        });
                builder.negativeText(R.string.cancel);
                builder.show();
            });
        } else {
            final String lang;
            Pair<String, String> pair = languages.get(0);
            Pair<String, String> pairSpare = languages.get(1);
            // Example: for [(en, English), (de, Deutsch)] with default locale "EN", the first pair
            // matches ignoring case, so the button shows "Deutsch" and switches to de. If neither
            // pair matches, the first pair is offered.
            if (!StringUtils.equalsIgnoreCase(
                    pair.first, LfyMaster.getInstance().getDefaultLocale())) {
                button.setText(pair.second);
                lang = pair.first;
            } else {
                button.setText(pairSpare.second);
                lang = pairSpare.first;
            }
            button.setOnClickListener(v -> ((MainActivity) requireActivity()).setNewLocale(lang));
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // 15 and 10 density-independent units converted to pixels; a density of 2.0 gives margins
        // of 30 and 20 px.
        params.leftMargin = (int) (15f * getResources().getDisplayMetrics().density);
        params.topMargin = (int) (10f * getResources().getDisplayMetrics().density);
        view.addView(button, params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open controller is hidden when the configuration changes.
        if (mController != null && mController.isShowing()) {
            mController.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields are cleared so the callbacks below, which check for null, skip a view that no
        // longer exists.
        mVideoView = null;
        mController = null;

        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The runnable may run after the view is gone, which is why both fields are checked for
        // null.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mController != null) {
                    mController.hide();
                }
                if (mVideoView != null) {
                    boolean isPlaying = mVideoView.isPlaying();
                    // If the video was not playing, it ends up paused at mPosition. On Lollipop
                    // and later it is started first, which through the overrides also makes the
                    // video visible over any preview; the later pause then brings the play button
                    // back. Example: with mPosition 1, the video starts, seeks to 1 ms and pauses.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isPlaying) {
                        mVideoView.start();
                    }
                    mVideoView.seekTo(mPosition);
                    if (!isPlaying) {
                        mVideoView.pause();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // A position of 0 is stored as 1, so the next seek never targets 0.
            mPosition = mVideoView.getCurrentPosition();
            if (mPosition == 0) {
                mPosition = 1;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FullscreenVideo.REQUEST_CODE:
                int position = data.getIntExtra("extra_position", 0);
                // The fullscreen player reports its position and whether it was playing; a missing
                // position is stored as 1, and playback resumes here only if it reports it was
                // playing.
                mPosition = position == 0 ? 1 : position;
                if (data.getBooleanExtra("extra_playing", false)) {
                    mVideoView.start();
                }
                break;
        }
    }
}
