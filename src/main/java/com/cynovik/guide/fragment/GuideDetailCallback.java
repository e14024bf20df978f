/*
 * Connects a guide detail fragment to the host activity: it plays downloaded guide audio, works
 * out which status a guide's detail view shows, starts purchases, and launches tours, indoor
 * guides and games. The activity passed to the constructor must implement
 * GuideDetailFrag.ActivityCallback, and most decisions ask it for the fragment currently shown.
 * One MediaPlayer is shared by every fragment; mCurrentAudioGuide and mCurrentAudioLocale record
 * what it last loaded. The three nested dialogs store only a guide index and a locale code, and
 * call back through the activity into restartTour, joinGame or startGame. The host forwards
 * onPause and onActivityResult here and calls destroy last.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.cynovik.guide.R;
import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.game.WaitGameStartActivity;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements three listener roles in one object: fragment callbacks, payment results from the
 * payment manager, and audio completion from the shared player.
 */
public class GuideDetailCallback implements GuideDetailFrag.FragCallback, IPaymentResultDelegate, MediaPlayer.OnCompletionListener {
    private static final String TAG = GuideDetailCallback.class.getCanonicalName();
    FragmentActivity mActivity;
    /**
     * The same object as mActivity, cast once; getCurrentFrag, indexOfGuide and getGuide all go
     * through it.
     */
    GuideDetailFrag.ActivityCallback mCallback;
    LfyMaster.LfyDownloadManager mDownloadManager;
    LfyMaster.LfyPaymentManager mPaymentManager;
    Intent mIndoorIntent;
    /**
     * A single player serves all guides, so loading one guide's audio replaces whatever was loaded
     * before.
     */
    MediaPlayer mAudioPlayer;

    /**
     * Locale of the audio last loaded successfully; playAudio, isAudioPlaying and onCompletion
     * compare against it to tell resume from reload.
     */
    LfyCatalogItem.LocaleResource mCurrentAudioLocale;
    LfyCatalogItem mCurrentAudioGuide;

    /**
     * The cast throws ClassCastException if the activity does not implement
     * GuideDetailFrag.ActivityCallback; registering this as completion listener is what makes
     * onCompletion reach the fragment.
     */
    public GuideDetailCallback(FragmentActivity activity) {
        this.mActivity = activity;
        this.mCallback = (GuideDetailFrag.ActivityCallback) activity;
        this.mDownloadManager = LfyMaster.getInstance().getDownloadManager();
        this.mPaymentManager = LfyMaster.getInstance().getPaymentManager();
        this.mAudioPlayer = new MediaPlayer();
        this.mAudioPlayer.setOnCompletionListener(this);
    }

    /**
     * Pauses only when something is playing; only IllegalArgumentException is caught here, so
     * other player exceptions propagate to the caller.
     */
    public void onPause() {
        try {
            if (this.mAudioPlayer.isPlaying()) {
                this.mAudioPlayer.pause();
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The listener is cleared before release so no completion callback reaches a fragment
     * afterwards; the player must not be used again after this call.
     */
    public void destroy() {
        this.mAudioPlayer.setOnCompletionListener(null);
        this.mAudioPlayer.release();
    }

    /**
     * Purchases started by buyGuide finish through the payment manager, which needs the activity
     * result to report back to this delegate.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPaymentManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Argument key for the locale code put into NicknameDialog's arguments in startGuide and read
     * back by getNickNameDialogLocale.
     */
    static final String ARG_GUIDE_LOCALE = "locale";

    @Override
    public boolean playAudio(GuideDetailFrag frag, LfyCatalogItem.LocaleResource localeGuide) {
        if(!mDownloadManager.isDownloadedAudio(frag.getGuide(), localeGuide)) return false;
        //same guide and same audio: resume
        if(mCallback.getCurrentFrag() == frag && localeGuide.equals(mCurrentAudioLocale)) {
            // If resuming throws, execution falls through to a full reload below rather than
            // returning false.
            try {
                mAudioPlayer.start();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // reset returns the player to the idle state, which setDataSource requires; this also
        // drops any paused position, so a new load starts from the beginning.
        mAudioPlayer.reset();
        try {
            mAudioPlayer.setDataSource(LfyResource.getGuideAudio(frag.getGuide(), localeGuide).getAbsolutePath());
            // prepare is synchronous and blocks the calling thread until the file is ready to
            // play.
            mAudioPlayer.prepare();
            mAudioPlayer.start();
            // The current guide and locale are recorded only after start succeeds; on IOException
            // the method returns false and these fields keep their earlier values.
            this.mCurrentAudioGuide = frag.getGuide();
            this.mCurrentAudioLocale = localeGuide;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        GuideDetailFrag currentFrag = mCallback.getCurrentFrag();
        if(currentFrag != null && currentFrag.getGuide() == mCurrentAudioGuide)
            currentFrag.audioPlayed(mCurrentAudioLocale);
    }

    @Override
    public boolean pauseAudio(GuideDetailFrag frag, LfyCatalogItem.LocaleResource localeGuide) {
        if(!isAudioPlaying(frag, localeGuide)) return false;
        try {
            mAudioPlayer.pause();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    @Override
    public boolean isAudioPlaying(GuideDetailFrag frag, LfyCatalogItem.LocaleResource localeGuide) {
        return mCallback.getCurrentFrag() == frag && localeGuide.equals(mCurrentAudioLocale) && mAudioPlayer.isPlaying();
    }

    @Override
    public GuideDetailFrag.GuideStatus getGuideStatus(GuideDetailFrag frag, LfyCatalogItem.LocaleResource localeGuide) {
        LfyCatalogItem guide = frag.getGuide();
        if(!mDownloadManager.isItemUpgradeAvailable(guide, localeGuide)) {// neither download nor upgrade
            if(guide.getItemType() == LfyCatalogItem.ItemType.INDOOR && guide.isGame() && CatalogManager.getInstance().shouldStartGame(guide)) {
                return GuideDetailFrag.GuideStatus.START_GAME;
            }
            return GuideDetailFrag.GuideStatus.DOWNLOADED;
        }
        // Only start, unzipping, progress and base-info events change the result; any other event
        // type, or none, moves on to the purchase checks.
        LfyMaster.DownloadEvent downloadEvent = mDownloadManager.getDownloadStatus(guide, localeGuide);
        if (downloadEvent != null) {
            if (downloadEvent instanceof LfyMaster.DownloadEventStart) return GuideDetailFrag.GuideStatus.STARTING_DOWNLOAD;
            if (downloadEvent instanceof LfyMaster.DownloadEventUnzipping) return GuideDetailFrag.GuideStatus.UNZIPPING;
            if ((downloadEvent instanceof LfyMaster.DownloadEventProgress) || (downloadEvent instanceof LfyMaster.DownloadEventBaseInfo)) return GuideDetailFrag.GuideStatus.DOWNLOADING;
        }
        if (!mPaymentManager.isGuideBought(guide)) return GuideDetailFrag.GuideStatus.BUY;
        if (guide.isOutdoorGame() && !guide.isOffline() && guide.getGameInfo() == null) return GuideDetailFrag.GuideStatus.START_GAME;
        if (mDownloadManager.isDownloadedItem(guide, localeGuide)) return GuideDetailFrag.GuideStatus.UPGRADE_AVAILABLE;

        return GuideDetailFrag.GuideStatus.AVAILABLE;
    }

    @Override
    public void buyGuide(GuideDetailFrag frag) {
        mPaymentManager.pay(mActivity, frag.getGuide(), this);
    }

    @Override
    public LfyMaster.LfyDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    @Override
    public void startGame(GuideDetailFrag frag) {
        LfyCatalogItem game = frag.getGuide();
        if(!game.isGame())
            throw new RuntimeException("Start game getting a tour instance instead of game or indoor");
        startGame(game);
    }

    /**
     * Game results arrive asynchronously, so the fragment is updated only if it still shows the
     * same game (by equals); otherwise null.
     */
    private GuideDetailFrag checkCurrentFragIsGuide(final LfyCatalogItem game) {
        GuideDetailFrag frag = mCallback.getCurrentFrag();
        if (frag != null && game.equals(frag.getGuide())) {
            return frag;
        }
        return null;
    }

    /**
     * Asks the game manager for a new game instance and handles the result on the main thread. On
     * success or failure an indoor game's catalog state is refreshed. Then the current fragment,
     * if it still shows this game, is told the outcome. An InvalidResponseCodeException with code
     * 403 marks the game locked; every other error reports start failure. The subscription is not
     * kept, so it is never disposed here.
     */
    void startGame(final LfyCatalogItem game) {
        LfyMaster.getInstance().getGameManager().createGameInstance(game)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>() {
                @Override
                public void accept(String gameInstance) throws Exception {
                    if (game.getItemType() == LfyCatalogItem.ItemType.INDOOR) {// update new state to catalog
                        CatalogManager.getInstance().gameStartedOrLocked(game);
                    }

                    GuideDetailFrag frag = checkCurrentFragIsGuide(game);
                    if (frag != null) frag.gameStarted(true);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    if (game.getItemType() == LfyCatalogItem.ItemType.INDOOR) {// update new state to catalog
                        CatalogManager.getInstance().gameStartedOrLocked(game);
                    }

                    GuideDetailFrag frag = checkCurrentFragIsGuide(game);
                    if (frag != null) {
                        if (throwable instanceof InvalidResponseCodeException && ((InvalidResponseCodeException)throwable).code() == 403) {
                            frag.gameLocked();
                        }
                        else {
                            throwable.printStackTrace();
                            frag.gameStarted(false);
                        }
                    }
                }
            });
    }

    @Override
    public void startGuide(GuideDetailFrag frag, LfyCatalogItem.LocaleResource localeGuide) {
        LfyCatalogItem guide = frag.getGuide();
        switch (guide.getItemType()) {
            case OUTDOOR: {
                if (guide.isGame()) {
                    if (guide.isOffline() && Settings.getInstance().getTeamNameForCode(String.valueOf(guide.getId())) == null) {
                        joinGame(guide, localeGuide);
                    } else if (guide.isLocked()) {
                        // just join
                        joinGame(guide, localeGuide);
                    } else if (guide.getGameInfo() != null && guide.getGameInfo().justJoined) {// wait game instance
                        joinGame(guide, localeGuide);
                    } else {// ask to resume or start new game
                        JoinGameDialog.newInstance(mCallback.indexOfGuide(guide), localeGuide).show(mActivity.getSupportFragmentManager(), "join_game_dialog");
                    }
                } else {
                    SharedPreferences guidePref = mActivity.getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE);
                    // Example: guide id 42 with locale code "en" gives prefix "42_en_", so the
                    // stop point is read from "42_en_StopPoint"; ContinueTourDialog writes the
                    // same key.
                    String guidePrefKey = guide.getId() + "_" + localeGuide.getLocaleCode() + "_";
                    int currentStopPoint = guidePref.getInt(guidePrefKey + "StopPoint", 0);
                    // A missing key reads as 0, so a tour never started goes straight to the start
                    // dialog.
                    if (currentStopPoint == 0) restartTour(guide, localeGuide);
                    else {
                        // ask to continue or start new tour
                        ContinueTourDialog.newInstance(mCallback.indexOfGuide(guide), localeGuide).show(mActivity.getSupportFragmentManager(), "continue_dialog");
                    }
                }
                break;
            }
            case INDOOR: {
                // Indoor guides require API level 18 (JELLY_BEAN_MR2); older devices get a toast
                // and nothing starts.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Toast.makeText(mActivity, R.string.indoor_guide_api_level_too_low, Toast.LENGTH_SHORT).show();
                } else {
                    // An indoor game starts directly only when both a team name and an email are
                    // stored for its invitation code; otherwise the nickname dialog collects them
                    // and onEnterNickName starts the game.
                    if (guide.isGame() && guide.getGameInfo() != null) {
                        String teamName = Settings.getInstance().getTeamNameForCode(guide.getGameInfo().invitationCode);
                        String email = Settings.getInstance().getTeamEmailForCode(guide.getGameInfo().invitationCode);
                        if (StringUtils.isNotBlank(teamName) && StringUtils.isNotBlank(email)) {
                            startIndoorGame(guide, localeGuide, teamName, email, false);
                        } else {
                            NicknameDialog dialog = new NicknameDialog();
                            // Existing arguments are kept and only the locale code is added, so
                            // getNickNameDialogLocale can find the chosen locale later.
                            Bundle arguments = dialog.getArguments() == null ? new Bundle() : dialog.getArguments();
                            arguments.putString(ARG_GUIDE_LOCALE, localeGuide.getLocaleCode());
                            dialog.setArguments(arguments);
                            dialog.show(mActivity.getSupportFragmentManager(), "nickname_dialog");
                        }
                    } else {
                        // Indoor guides that are not games, or games without game info, open as a
                        // plain tour.
                        mActivity.startActivity(IndoorGuideActivity.startTour(mActivity, guide, localeGuide));
                    }
                }
                break;
            }
        }
    }

    /**
     * Logs the start event before showing the dialog; ContinueTourDialog also calls this after
     * clearing the saved stop point.
     */
    void restartTour(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeGuide) {
        EventUtil.logTourStarted(mActivity, guide.getId(), EventUtil.GuideType.OUTDOOR);
        StartTourDialog.newInstance(mCallback.indexOfGuide(guide), localeGuide).show(mActivity.getSupportFragmentManager(), "start_tour_dialog");
    }

    void joinGame(LfyCatalogItem game, LfyCatalogItem.LocaleResource locale) {
        WaitGameStartActivity.startSelf(mActivity, game, locale);
    }

    void startIndoorGame(LfyCatalogItem game, LfyCatalogItem.LocaleResource locale, String teamName, String email, boolean offlineGame) {
        mActivity.startActivity(IndoorGuideActivity.startGame(mActivity, game, locale, teamName, email, offlineGame));
    }

    /**
     * Falls back to the guide's default locale when the dialog has no arguments or no locale code.
     */
    private LfyCatalogItem.LocaleResource getNickNameDialogLocale(NicknameDialog d, LfyCatalogItem guide) {
        Bundle args = d.getArguments();
        if (args != null && args.getString(ARG_GUIDE_LOCALE) != null)
            return guide.getLocale(args.getString(ARG_GUIDE_LOCALE));
        else
            return guide.getDefaultLocale();
    }

    @Override
    public String getNickName() {
        return Settings.getInstance().getNickName();
    }

    @Override
    public String getEmail() {
        return Settings.getInstance().getEmail();
    }

    @Override
    public String getDisclaimer(NicknameDialog d) {
        LfyCatalogItem guide = getCurrentGuide();
        if (guide == null) return null;
        return getNickNameDialogLocale(d, guide).getLoginDisclaimer();
    }

    @Override
    public boolean shouldAskForEmail() {
        LfyCatalogItem guide = getCurrentGuide();
        return (guide != null && guide.needsLogin());
    }

    @Override
    public boolean shouldDisableNickname() {
        LfyCatalogItem guide = getCurrentGuide();
        return (guide != null && StringUtils.isNotBlank(Settings.getInstance().getTeamNameForCode(guide.getGameInfo().invitationCode)));
    }

    @Override
    public boolean canPlaySolo() {
        LfyCatalogItem guide = getCurrentGuide();
        return (guide != null && !guide.isOffline());
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        LfyCatalogItem guide = getCurrentGuide();
        if (guide != null)
            mActivity.startActivity(IndoorGuideActivity.startTour(mActivity, guide, getNickNameDialogLocale(dialog, guide)));
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String name, String email, boolean playWithoutTeam) {
        LfyCatalogItem guide = getCurrentGuide();
        if (guide != null && guide.getGameInfo() != null) {
            Settings.getInstance().setTeamNameForCode(guide.getGameInfo().invitationCode, name);
            Settings.getInstance().setTeamEmailForCode(guide.getGameInfo().invitationCode, email);
            startIndoorGame(guide, getNickNameDialogLocale(dialog, guide), name, email, playWithoutTeam);
        }
    }

    private LfyCatalogItem getCurrentGuide() {
        GuideDetailFrag currentFrag = mCallback.getCurrentFrag();
        return currentFrag != null ? currentFrag.getGuide() : null;
    }

    @Override
    public void onPaymentCanceled(String s) {
        Log.i(TAG, "payment cancel");
    }

    @Override
    public void onPaymentFailed(String s, String s1) {
        Log.e(TAG, "payment failed " + s1);
    }

    @Override
    public void onPaymentSucceeded(String s, String s1) {
        if(mActivity != null && mCallback != null) {
            final GuideDetailFrag frag = mCallback.getCurrentFrag();
            if(frag != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frag.resetInstall();
                    }
                });
            }
        }
    }

    /**
     * Asks whether to start a new game or resume one. Only an index and a locale code go into the
     * arguments, so the dialog can be recreated from them; the guide is looked up through the
     * activity.
     */
    public static final class JoinGameDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX = "index";
        static final String ARG_GUIDE_LOCALE = "locale";
        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        static JoinGameDialog newInstance(int position, LfyCatalogItem.LocaleResource localeGuide) {
            JoinGameDialog frag = new JoinGameDialog();
            Bundle arguments = new Bundle();
            arguments.putInt(ARG_GUIDE_INDEX, position);
            arguments.putString(ARG_GUIDE_LOCALE, localeGuide.getLocaleCode());
            frag.setArguments(arguments);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GuideDetailFrag.ActivityCallback callback = (GuideDetailFrag.ActivityCallback) getActivity();
            // The index from indexOfGuide must still point at the same guide in the activity's
            // list when the dialog is built or rebuilt.
            mGuide = callback.getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));
            AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
            builder.setTitle(mLocale.getTitle());
            builder.setMessage(R.string.start_new_or_join_game);
            builder.setPositiveButton(R.string.start_new_game, this);
            builder.setNeutralButton(R.string.resume_game, this);
            builder.setNegativeButton(R.string.cancel, this);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            GuideDetailFrag.ActivityCallback callback = (GuideDetailFrag.ActivityCallback) getActivity();
            LfyCatalogItem.LocaleResource locale = mLocale;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    if(mGuide.isOffline()) {// clear all local game data
                        String key = String.valueOf(mGuide.getId());
                        Settings.getInstance().clearTeamNameForGame(key);
                        Settings.getInstance().clearEmailForGame(key);
                        Settings.getInstance().clearGameTeam(key);
                        Settings.clearGameProcess(getActivity(), key);
                        callback.getCallback().joinGame(mGuide, locale);
                    } else
                        callback.getCallback().startGame(mGuide);
                    break;
                }
                case DialogInterface.BUTTON_NEUTRAL: {
                    callback.getCallback().joinGame(mGuide, locale);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        /**
         * Drops the guide and locale references; onCreateDialog fills them again from the
         * arguments.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }

    /**
     * Asks whether to follow the tour with GPS. Both the positive and the negative button start
     * the tour, and neutral cancels.
     */
    public static final class StartTourDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX = "index";
        static final String ARG_GUIDE_LOCALE = "locale";
        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        public static StartTourDialog newInstance(int position, LfyCatalogItem.LocaleResource localeGuide) {
            StartTourDialog frag = new StartTourDialog();
            Bundle arguments = new Bundle();
            arguments.putInt(ARG_GUIDE_INDEX, position);
            arguments.putString(ARG_GUIDE_LOCALE, localeGuide.getLocaleCode());
            frag.setArguments(arguments);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GuideDetailFrag.ActivityCallback callback = (GuideDetailFrag.ActivityCallback) getActivity();
            mGuide = callback.getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));
            AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
            builder.setTitle(mLocale.getTitle());
            builder.setMessage(R.string.dialog_msg_start_tour);
            builder.setPositiveButton(R.string.dialog_btn_use_gps, this);
            builder.setNegativeButton(R.string.dialog_btn_no_gps, this);
            builder.setNeutralButton(R.string.cancel, this);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE: {
                    Intent intent = new Intent(getActivity(), TourGuideActivity.class);
                    intent.putExtra("com.cynovik.guide.id", mGuide.getId());
                    intent.putExtra("com.cynovik.guide.locale", mLocale.getLocaleCode());
                    // True only for the positive button, so the negative button starts the same
                    // tour with GPS off.
                    intent.putExtra("LocaleTourGPS", which == DialogInterface.BUTTON_POSITIVE);
                    startActivity(intent);
                    break;
                }
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }

    /**
     * Offers to continue a saved tour or restart it. It declares no locale key of its own, so the
     * outer ARG_GUIDE_LOCALE ("locale") is used for the locale code.
     */
    public static final class ContinueTourDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;
        static final String ARG_GUIDE_INDEX = "index";

        public static ContinueTourDialog newInstance(int position, LfyCatalogItem.LocaleResource localeGuide) {
            ContinueTourDialog frag = new ContinueTourDialog();
            Bundle arguments = new Bundle();
            arguments.putInt(ARG_GUIDE_INDEX, position);
            arguments.putString(ARG_GUIDE_LOCALE, localeGuide.getLocaleCode());
            frag.setArguments(arguments);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GuideDetailFrag.ActivityCallback callback = (GuideDetailFrag.ActivityCallback) getActivity();
            mGuide = callback.getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));
            AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
            builder.setTitle(mLocale.getTitle());
            builder.setPositiveButton(R.string.dialog_continue_tour, this);
            builder.setNegativeButton(R.string.dialog_restart_tour, this);
            builder.setNeutralButton(R.string.cancel, this);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Continuing passes no GPS flag, unlike StartTourDialog.
                    EventUtil.logTourResumed(getActivity(), mGuide.getId(), EventUtil.GuideType.OUTDOOR);
                    Intent intent = new Intent(getActivity(), TourGuideActivity.class);
                    intent.putExtra("com.cynovik.guide.id", mGuide.getId());
                    intent.putExtra("com.cynovik.guide.locale", mLocale.getLocaleCode());
                    startActivity(intent);
                    break;
                }
                // Restarting writes the stop point back to 0 and removes the pin-usage entry under
                // the same "<id>_<locale>_" prefix that startGuide reads. It then shows the start
                // dialog again through the activity's callback.
                case DialogInterface.BUTTON_NEGATIVE: {
                    SharedPreferences guidePref = getActivity().getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE);
                    guidePref.edit()
                        .putInt(mGuide.getId() + "_" + mLocale.getLocaleCode() + "_StopPoint", 0)
                        .remove(mGuide.getId() + "_" + mLocale.getLocaleCode() + "_pin_usage")
                        .apply();
                    ((GuideDetailFrag.ActivityCallback) getActivity()).getCallback().restartTour(mGuide, mLocale);
                    break;
                }
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }


        /**
         * Clears cached references; they are rebuilt from the arguments when the dialog is created
         * again.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }
}
