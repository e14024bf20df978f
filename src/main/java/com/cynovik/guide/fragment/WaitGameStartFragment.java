/*
 * Joins a game instance on attach, then polls its joined-team list until the game leaves the
 * NOT_STARTED status, reporting each step to the host through WaitGameStartCallback. onAttach
 * resolves the game and starts the join request. The join observer forwards either a fresh join or
 * a rejoin and then disposes itself. That disposed state is the flag resumePulling checks before
 * it creates the polling subscription. onResume starts the polling and onPause and onDestroy stop
 * it, so polling runs only after the join has completed and while the fragment is resumed.
 * onDetach clears mCallback, and the polling consumer checks it before each call.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynovik.guide.game.Settings;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.RejoinGameResult;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

@SuppressLint("HandlerLeak")
public class WaitGameStartFragment extends Fragment {
    private static final String ARG_GAME_ID = "arg_game_id";
    private static final String ARG_NICK_NAME = "arg_nick_name";
    private static final String ARG_METADATA = "arg_metadata";
    private static final String ARG_EMAIL = "arg_email";
    private static final String ARG_PLAYING_SOLO = "arg_playing_solo";
    private static final String TAG = "WaitGameStartFragment";
    private static final String PLIST_KEY_JOINED_TEAMS = "joined_teams";
    private static final String PLIST_KEY_IS_ORGANIZER = "is_organizer";
    private LfyCatalogItem mGame;
    int mGameInstanceId;

    private Disposable mPullJoinedTeams;
    WaitGameStartCallback mCallback;

    /**
     * Every argument key is always written, so a null nickname, email or metadata is stored as a
     * null mapping. Bundle.getString then returns its default for that key, which makes onAttach
     * use the matching Settings value instead.
     */
    public static WaitGameStartFragment getInstance(final String gameId, final String nickName, final String email, final String metadata, boolean playingSolo) {
        WaitGameStartFragment fragment = new WaitGameStartFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_GAME_ID, gameId);
        bundle.putString(ARG_NICK_NAME, nickName);
        bundle.putString(ARG_EMAIL, email);
        bundle.putString(ARG_METADATA, metadata);
        bundle.putBoolean(ARG_PLAYING_SOLO, playingSolo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mGame = LfyMaster.getInstance().getCatalogManager().findGuideById(getArguments().getString(ARG_GAME_ID));
        final String nickName = getArguments().getString(ARG_NICK_NAME, Settings.getInstance().getNickName());
        final String email = getArguments().getString(ARG_EMAIL, Settings.getInstance().getEmail());
        final String metadata = getArguments().getString(ARG_METADATA, Settings.getInstance().getMetadata());
        final boolean playingSolo = getArguments().getBoolean(ARG_PLAYING_SOLO, false);
        // An unknown game id finishes the host activity before any join request is made or the
        // callback cast is attempted.
        if (mGame == null) {
            getActivity().finish();
            return;
        }
        mGameInstanceId = mGame.getGameInfo().gameInstanceId;
        // Results are delivered through the main-thread scheduler, so they arrive after onAttach
        // returns and after mCallback has been assigned below.
        LfyMaster.getInstance().getGameManager().joinGame(mGameInstanceId, nickName, email, Settings.getInstance().getUserId(), metadata, playingSolo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mJoinGameSubscriber);

        // The host context must implement WaitGameStartCallback; any other host throws a
        // ClassCastException here.
        mCallback = (WaitGameStartCallback) context;
    }

    private final DisposableSingleObserver<JoinGameResult> mJoinGameSubscriber = new DisposableSingleObserver<JoinGameResult>() {

        @Override
        public void onSuccess(JoinGameResult value) {
            // A RejoinGameResult carries the stored team score, organizer flag, status and timing.
            // The game is marked finished locally, and the host restores that state instead of
            // handling a new team.
            if (value instanceof RejoinGameResult) {
                mGame.gameFinished();
                mCallback.rejoinGame(((RejoinGameResult) value).joinedTeams, value.teamId, value.playerId, ((RejoinGameResult) value).teamScore, ((RejoinGameResult) value).isOrganizer, ((RejoinGameResult) value).gameStatus, ((RejoinGameResult) value).startTime, ((RejoinGameResult) value).gameDuration);
            } else {
                mCallback.teamJoined(value.teamId, value.teamName, value.playerId);
            }

            // Disposing first is required, because resumePulling only starts polling once this
            // observer reports isDisposed.
            dispose();
            resumePulling();
        }

        @Override
        public void onError(Throwable e) {
            mCallback.joinError();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Disposing here keeps a pending join result from reaching the callback after it has been
        // cleared.
        mJoinGameSubscriber.dispose();
        mCallback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        suspendPulling();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePulling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        suspendPulling();
    }

    private Consumer<PListDict> mConsumeTeamInfo = new Consumer<PListDict>() {
        @Override
        public void accept(PListDict data) throws Exception {
            // The organizer flag counts as true only when its value is exactly the string "True".
            if (data.getConfiguration("status_code").getValue().equals("NOT_STARTED")) {
                if (mCallback != null) {
                    mCallback.refreshLog(data.getConfigurationArray(PLIST_KEY_JOINED_TEAMS), data.getConfiguration(PLIST_KEY_IS_ORGANIZER).getValue().equals("True"));
                }
            } else if (mCallback != null && !getActivity().isFinishing()) {
                final PListArray joinedTeams = data.getConfigurationArray(PLIST_KEY_JOINED_TEAMS);
                mCallback.refreshLog(joinedTeams, data.getConfiguration(PLIST_KEY_IS_ORGANIZER).getValue().equals("True"));
                mCallback.gameStarted(data.getConfiguration("status_code").getValue(), joinedTeams);
            }
        }
    };

    /**
     * Can be called repeatedly. Clearing the field after disposing is what lets resumePulling
     * build a new subscription later.
     */
    public void suspendPulling() {
        if (mPullJoinedTeams != null) {
            mPullJoinedTeams.dispose();
            mPullJoinedTeams = null;
        }
    }

    public void resumePulling() {
        // Team polling starts only once the join request has completed
        if (mPullJoinedTeams == null && mJoinGameSubscriber.isDisposed()) {
            // The team request is handed to RequestUtil.repeatSingle, run on the io scheduler and
            // consumed on the main thread by mConsumeTeamInfo. The returned Disposable is kept so
            // that suspendPulling can stop the polling.
            mPullJoinedTeams = RequestUtil.repeatSingle(LfyMaster.getInstance().getGameManager().getJoinedTeams(mGameInstanceId), 10)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mConsumeTeamInfo);
        }
    }

    /**
     * Implemented by the host activity; both the join result and the poll results reach it on the
     * main thread.
     */
    public interface WaitGameStartCallback {
        void rejoinGame(PListArray joinedTeams, String teamId, String playerId, int teamScore, boolean isOrganizer, String gameStatus, long startTime, int duration);

        void joinError();

        void refreshLog(PListArray joinedTeams, boolean isOrganizer);

        void teamJoined(String teamId, String teamName, String playerId);

        void gameStarted(String statusCode, PListArray joinedTeams);
    }
}
