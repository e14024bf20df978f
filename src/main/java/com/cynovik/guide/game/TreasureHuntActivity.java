/*
 * Runs the treasure-hunt map screen. onCreate reads the game, team and status extras and builds
 * the team map: one local team when the catalog marks the guide offline, otherwise the joined
 * teams plus the user's own. It then loads the game plist and restores progress through the base
 * class, and finishes the activity if either step fails. Fused-location fixes feed
 * onLocationChanged, which moves the team pin and, while the game is PLAYING, marks and opens the
 * first unfound treasure whose radius holds the position. For online games a main-thread Handler
 * reposts mPositionUpdate every 10 seconds from onResume until pause, game end or destroy. The
 * base-class callbacks at the end redraw the pins, the score line and the optional score board.
 */
package com.cynovik.guide.game;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.R;
import com.cynovik.guide.game.view.ChatView;
import com.cynovik.guide.game.view.ScoreBoard;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.map.game.IsolatedTreasurePin;
import com.cynovik.guide.map.game.TeamPositionOverlay;
import com.cynovik.guide.map.tour.FoundTreasurePin;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.game.Treasure;
import com.cynovik.sdk.core.util.LfyResource;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The outdoor treasure hunt: a map with the treasures still to find, the found ones and the other
 * teams. Walking into a treasure's radius opens it (TreasureFoundActivity, then its challenges).
 * Online games report the team position every 10 seconds and take the other teams' positions and
 * the game status from the answer.
 */
public class TreasureHuntActivity extends GameBaseActivity implements OnMapReadyCallback {
    private static final String TAG = "TreasureHuntActivity";
    /**
     * Milliseconds between online position reports; mPositionUpdate reschedules itself with this
     * delay.
     */
    private static final long POSITION_UPDATE_INTERVAL = 10_000;
    /**
     * High-accuracy fixes asked for every 2 s and taken no faster than every 1 s;
     * startLocationUpdates delivers them on the main looper.
     */
    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
            .setInterval(2_000)
            .setFastestInterval(1_000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private Game mGame;
    private String mGameCode;
    private String mPlayerId;
    private GoogleMap mMap;
    private PopupOverlay<IsolatedTreasurePin> mTreasurePins;
    private PopupOverlay<FoundTreasurePin> mFoundTreasurePins;
    private TeamPositionOverlay mTeamPins;
    private FusedLocationProviderClient mLocationClient;
    /**
     * Null until the first fix arrives; if the map becomes ready before that, onMapReady centres
     * on a treasure instead.
     */
    private Coordinate mPosition;
    /**
     * Holds the event-bus and last-location subscriptions; it is disposed once, in onDestroy.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Only the newest position request is kept. sendPosition disposes the older one, so an old
     * answer is not applied after a newer request has started.
     */
    private Disposable mPositionRequest;
    /**
     * Bound to the main looper, so reports and their rescheduling run on the UI thread together
     * with the location callback.
     */
    private final Handler mPositionHandler = new Handler(Looper.getMainLooper());
    private ViewGroup mRoot;
    private TextView mScoreView;
    private ScoreBoard mScoreBoard;
    private ChatView mChatView;

    /**
     * Only the newest fix of each batch is forwarded; a result without one is ignored.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            if (result != null && result.getLastLocation() != null) {
                onLocationChanged(result.getLastLocation());
            }
        }
    };

    /**
     * Sends and then reposts itself, so one post starts the loop and removeCallbacks stops it;
     * onResume posts it and onPause removes it.
     */
    private final Runnable mPositionUpdate = new Runnable() {
        @Override
        public void run() {
            sendPosition();
            mPositionHandler.postDelayed(this, POSITION_UPDATE_INTERVAL);
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String gameId = intent.getStringExtra("com.cynovik.treasurehunt.GAME_ID");
        String locale = intent.getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE");
        String teamId = intent.getStringExtra("com.cynovik.treasurehunt.USER_TEAM_ID");
        int instanceId = intent.getIntExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", 0);
        mGameCode = intent.getStringExtra("com.cynovik.treasurehunt.GAME_CODE");
        mPlayerId = intent.getStringExtra("com.cynovik.treasurehunt.USER_PLAYER_ID");

        LfyCatalogItem item = LfyMaster.getInstance().getCatalogManager().findGuideById(gameId);
        // A guide missing from the catalog counts as online.
        boolean offline = item != null && item.isOffline();
        Map<String, Team> teams = new HashMap<>();
        if (offline) {
            // The single local team "0" keeps its score between sessions in the settings.
            Team team = Settings.getInstance().restoreGameTeam(gameId);
            // No team has been saved for this game yet, so a new local team "0" is made with the
            // name stored for the game id.
            if (team == null) {
                team = new Team("0", Settings.getInstance().getTeamNameForCode(gameId), true);
            }
            teams.put(team.getId(), team);
        } else {
            // Unchecked cast: the extra is read as a map from team id to Team, and a missing extra
            // leaves the map empty.
            Map<String, Team> joined = (Map<String, Team>) intent.getSerializableExtra("com.cynovik.treasurehunt.JOINED_TEAMS");
            if (joined != null) {
                teams.putAll(joined);
            }
            // The user's own team is added when the joined map lacks it. For example, a team id
            // "7" that is not in the map becomes new Team("7", name for the game code, false).
            if (teamId != null && !teams.containsKey(teamId)) {
                teams.put(teamId, new Team(teamId, Settings.getInstance().getTeamNameForCode(mGameCode), false));
            }
        }

        // The views are looked up before the game is restored, because refreshScore below writes
        // to mScoreView.
        setContentView(R.layout.activity_treasure_hunt);
        mRoot = findViewById(R.id.treasure_hunt_root);
        mScoreView = findViewById(R.id.treasure_hunt_score);

        mGame = gameId != null ? loadGame(gameId, locale, offline, teams) : null;
        // restoreGame takes the status, organizer flag, team score, start time and duration
        // extras; a false result, like a missing plist, ends the activity.
        if (mGame == null || !restoreGame(mGame, instanceId,
                intent.getStringExtra("com.cynovik.treasurehunt.GAME_STATUS"), teamId,
                intent.getBooleanExtra("com.cynovik.treasurehunt.IS_ORGANIZER", false),
                intent.getIntExtra("com.cynovik.treasurehunt.USER_TEAM_SCORE", 0),
                intent.getLongExtra("com.cynovik.treasurehunt.USER_TEAM_START_TIME", 0),
                intent.getIntExtra("com.cynovik.treasurehunt.USER_TEAM_GAME_DURATION", 0))) {
            Log.e(TAG, "cannot restore game " + gameId);
            // Cleared so that the null checks in the lifecycle and menu methods skip all game work
            // after a failed start.
            mGame = null;
            finish();
            return;
        }
        setTitle(mGame.getTitle() != null ? mGame.getTitle() : getString(R.string.treasure));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        refreshScore();

        mLocationClient = LocationServices.getFusedLocationProviderClient(this);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the map fragment under this tag, so
        // a second one is not added.
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("map_frag");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().add(R.id.treasure_hunt_map, mapFragment, "map_frag").commit();
        }
        // onMapReady runs later. Until then mMap is null, and refreshTreasurePins does nothing.
        mapFragment.getMapAsync(this);

        // "Start challenge" on the treasure screen starts its challenges; closing it returns here.
        mDisposables.add(EventBus.getInstance().subscribeFor(TreasureFoundActivity.TreasureFoundResultEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (event.startChallenge) {
                        startChallengeForTreasure();
                    } else {
                        goBackToGame();
                    }
                }));
    }

    /**
     * The downloaded game "&lt;id&gt;_&lt;locale&gt;.plist" in its guide folder, or null when it
     * is missing or unreadable.
     */
    private static Game loadGame(String gameId, String locale, boolean offline, Map<String, Team> teams) {
        // A null dict, for a missing or unreadable file, gives a null game, which onCreate treats
        // as a failed restore.
        PListDict dict = LfyResource.getGuideDict(gameId, locale);
        return dict == null ? null : new Game(dict, gameId, locale, offline, teams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGame == null) {
            return;
        }
        refreshScore();
        startLocationUpdates();
        // Only online games that are still running start the report loop; offline games never send
        // positions.
        if (!mGame.isOffline() && isGameRunning()) {
            mPositionHandler.post(mPositionUpdate);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGame == null) {
            return;
        }
        // The report loop and location updates stop while the screen is in the background;
        // onResume starts both again.
        mPositionHandler.removeCallbacks(mPositionUpdate);
        if (mLocationClient != null) {
            mLocationClient.removeLocationUpdates(mLocationCallback);
        }
        // An offline team is saved on every pause; onCreate reads it back through restoreGameTeam
        // next time.
        if (mGame.isOffline()) {
            Settings.getInstance().saveGameTeam(getGameId(), mMyTeam);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposables.dispose();
        if (mPositionRequest != null) {
            mPositionRequest.dispose();
        }
        // A null token removes every pending post, including an mPositionUpdate that has already
        // been rescheduled.
        mPositionHandler.removeCallbacksAndMessages(null);
        if (mChatView != null) {
            mChatView.destroy();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Without location permission nothing is requested, and no permission is asked for here.
        if (!LocationUtil.hasLocationPermission(this)) {
            return;
        }
        // The last known location gives a first position at once; later fixes arrive through
        // mLocationCallback.
        mDisposables.add(LocationUtil.lastLocation(mLocationClient)
                .subscribe(this::onLocationChanged, e -> Log.e(TAG, "no last location", e)));
        mLocationClient.requestLocationUpdates(LOCATION_REQUEST, mLocationCallback, Looper.getMainLooper());
    }

    /**
     * Keeps the team position and opens the first treasure not yet found whose radius holds it,
     * unless a treasure is already open or the game is no longer in progress.
     */
    private void onLocationChanged(Location location) {
        mPosition = new Coordinate(location.getLatitude(), location.getLongitude());
        updateTeamPosition(mPosition);
        // The position is still stored and shown when the game is not PLAYING; only the treasure
        // check is skipped.
        if (getGameStatus() != GameStatus.PLAYING) {
            return;
        }
        for (Treasure treasure : mGame.getTreasures()) {
            // The checks run in order: not found, then inside the radius, then treasureFound must
            // accept it. If two unfound treasures both hold the position, only the first in
            // iteration order opens now. The other is checked on a later fix, if the player is
            // still inside its radius.
            if (!isTreasureFound(treasure) && treasure.checkPosition(mPosition) && treasureFound(treasure)) {
                setLastOpenTreasure(treasure);
                refreshTreasurePins();
                refreshScore();
                openTreasure(treasure);
                break;
            }
        }
    }

    private void openTreasure(Treasure treasure) {
        // A null status means the treasure has never been opened, so the total score is 0 and
        // every challenge counts as unfinished. For example, 5 challenges with a next index of 2
        // leave 3 unfinished.
        GameProgress.TreasureStatus status = getTreasureStatus(treasure.getId());
        int challenges = treasure.getChallenges().length;
        Intent intent = new Intent(this, TreasureFoundActivity.class)
                .putExtra("com.cynovik.treasurehunt.GAME_STATUS", getGameProgressStatus().ordinal())
                .putExtra("com.cynovik.treasurehunt.GAME_ID", getGameId())
                .putExtra("com.cynovik.treasurehunt.GAME_LOCALE", getGameLocale())
                .putExtra("com.cynovik.treasurehunt.TREASURE_SCORE", treasure.getScore())
                .putExtra("com.cynovik.treasurehunt.TREASURE_TOTAL_SCORE", status != null ? status.getTotalScore() : 0)
                .putExtra("com.cynovik.treasurehunt.TREASURE_TITLE", treasure.getTitle())
                .putExtra("com.cynovik.treasurehunt.TREASURE_SUBTITLE", treasure.getSubtitle())
                .putExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_NUMBER", challenges)
                .putExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_UNFINISHED",
                        status != null ? challenges - status.getNextChallengeIndex() : challenges)
                .putExtra("com.cynovik.treasurehunt.TREASURE_IMAGE", treasure.getImage())
                .putExtra("com.cynovik.treasurehunt.TREASURE_AUDIO", treasure.getAudio())
                .putExtra("com.cynovik.treasurehunt.TREASURE_PAGE", treasure.getPageUrl())
                .putExtra("com.cynovik.treasurehunt.TREASURE_AUTO_PLAY_AUDIO", treasure.autoPlayAudio());
        startActivity(intent);
    }

    /**
     * Online only: sends the team's score and position, the answer updates the teams and may end
     * the game.
     */
    private void sendPosition() {
        // The answer to an older request that is still outstanding is dropped before the new one
        // is sent.
        if (mPositionRequest != null) {
            mPositionRequest.dispose();
        }
        // Sends the team's earned score and the latest position; the answer is handed to
        // refreshTeams on the main thread, and a failure is only logged.
        mPositionRequest = LfyMaster.getInstance().getGameManager()
                .sendPositionUpdate(mGameInstanceId, mTeamId, mMyTeam.getEarnedScore(), mPosition, 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshTeams, e -> Log.e(TAG, "position update failed", e));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        if (LocationUtil.hasLocationPermission(this)) {
            try {
                // A SecurityException from the my-location layer, for example when the permission
                // is revoked after the check, is logged and the map setup goes on.
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        mTreasurePins = new PopupOverlay<>(this, map);
        mFoundTreasurePins = new PopupOverlay<>(this, map);
        // Team pins need mTeams and mTeamId from the base class; onTeamsUpdated refreshes them
        // only once this overlay exists.
        mTeamPins = new TeamPositionOverlay(this, map, mTeams, mTeamId);
        refreshTreasurePins();
        // A found treasure can be opened again from its pin.
        map.setOnMarkerClickListener(marker -> {
            // Only found-treasure pins reopen, and only while PLAYING; any other marker returns
            // false, so the map's default marker handling runs.
            FoundTreasurePin pin = mFoundTreasurePins.getPin(marker);
            if (pin != null && getGameStatus() == GameStatus.PLAYING) {
                setLastOpenTreasure(pin.getTreasure());
                openTreasure(pin.getTreasure());
                return true;
            }
            return false;
        });
        // The camera centres on the player when a fix arrived before the map was ready, otherwise
        // on the first treasure, at zoom 16. With neither, the camera is left where it is.
        Coordinate center = mPosition;
        if (center == null && !mGame.getTreasures().isEmpty()) {
            center = mGame.getTreasures().iterator().next().getLocation();
        }
        if (center != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(center), 16f));
        }
    }

    private void refreshTreasurePins() {
        // Skipped before the map exists; onMapReady builds the pins itself.
        if (mMap == null) {
            return;
        }
        // Both overlays are cleared and refilled, so a treasure moves from the unfound pins to the
        // found pins in one pass.
        mTreasurePins.clearOverlays();
        mFoundTreasurePins.clearOverlays();
        for (Treasure treasure : mGame.getTreasures()) {
            if (isTreasureFound(treasure)) {
                mFoundTreasurePins.addOverlay(new FoundTreasurePin(treasure));
            } else {
                mTreasurePins.addOverlay(new IsolatedTreasurePin(treasure));
            }
        }
    }

    private void refreshScore() {
        mScoreView.setText(getString(R.string.hint_treasure_hunt_score, getScore()));
        if (mScoreBoard != null) {
            mScoreBoard.refreshTeamTotalScore(getScore(), getGameProgress());
        }
    }

    private void showScoreBoard(boolean isGameEnd) {
        // Any board already shown is removed first, so mRoot never holds two.
        hideScoreBoard();
        mScoreBoard = new ScoreBoard(this, getGameProgress(), mMyTeam, isGameEnd);
        mScoreBoard.refreshTeamScoreBoard(mTeams);
        mScoreBoard.refreshCoupons(getGameProgress().getEarnedCoupons());
        mScoreBoard.refreshTeamTotalScore(getScore(), getGameProgress());
        mScoreBoard.setOnCloseListener(v -> hideScoreBoard());
        mRoot.addView(mScoreBoard);
    }

    private void hideScoreBoard() {
        if (mScoreBoard != null) {
            mRoot.removeView(mScoreBoard);
            mScoreBoard = null;
        }
    }

    private void showChat() {
        // The chat view is created once and reused; each call reloads the chat page for this user,
        // player and game instance.
        if (mChatView == null) {
            mChatView = new ChatView(this);
            mChatView.setOnCloseListener(v -> hideChat());
            mRoot.addView(mChatView);
        }
        mChatView.refresh(LfyMaster.getInstance().getGameManager().getChatPageUrl(
                Settings.getInstance().getUserId(), mPlayerId, String.valueOf(mGameInstanceId)));
    }

    private void hideChat() {
        if (mChatView != null) {
            mRoot.removeView(mChatView);
            mChatView.destroy();
            mChatView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the chat first, then the score board, and leaves the screen only when
        // neither is shown.
        if (mChatView != null) {
            hideChat();
        } else if (mScoreBoard != null) {
            hideScoreBoard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu when the game failed to load.
        if (mGame == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_treasure_hunt, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mGame == null) {
            return false;
        }
        boolean online = !mGame.isOffline();
        menu.findItem(R.id.menu_chat).setVisible(online);
        MenuItem hide = menu.findItem(R.id.menu_hide_position);
        // Hiding the position is offered only online while the game runs; whether it is enabled
        // and the count in its title come from the base-class reward items.
        hide.setVisible(online && isGameRunning());
        hide.setEnabled(canUseRewardItem(EXT_NAME_ELIXIR_INVISIBLE));
        hide.setTitle(getString(R.string.menu_hide_position, getInvisiblePotionNumber()));
        // Ending the game is offered only to the organizer while the game runs.
        menu.findItem(R.id.menu_end_game).setVisible(isOrganizer() && isGameRunning());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_scoreboard) {
            // The board opens in its end-of-game form once the game no longer runs.
            showScoreBoard(!isGameRunning());
        } else if (id == R.id.menu_chat) {
            showChat();
        } else if (id == R.id.menu_hide_position) {
            hideMyPosition();
        } else if (id == R.id.menu_end_game) {
            // Asks for confirmation; endGame runs only on yes.
            new MaterialDialog.Builder(this)
                    .content(R.string.dialog_message_end_game)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> endGame())
                    .show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialogs are built by id for the deprecated showDialog mechanism; the user cannot dismiss
        // the waiting dialog.
        if (id == R.id.dialog_waiting_finishing) {
            return new MaterialDialog.Builder(this)
                    .content(R.string.dialog_message_waiting_finishing)
                    .progress(true, 0)
                    .cancelable(false)
                    .build();
        } else if (id == R.id.dialog_game_finished) {
            // A null or empty winner picks the no-winner message.
            String winner = getWinner();
            return new MaterialDialog.Builder(this)
                    .title(R.string.game_over)
                    .content(StringUtils.isEmpty(winner) ? getString(R.string.dialog_message_game_finished_no_winner)
                            : getString(R.string.dialog_message_game_finished, winner))
                    .positiveText(R.string.ok)
                    .build();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onGameGoingToFinish() {
        // No more position reports once the game ends.
        mPositionHandler.removeCallbacks(mPositionUpdate);
    }

    @Override
    protected boolean hasMoreTreasures() {
        // Returns true at the first unfound treasure; a game with no treasures gives false.
        for (Treasure treasure : mGame.getTreasures()) {
            if (!isTreasureFound(treasure)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onTreasureChallengeFinished(GameProgress.TreasureStatus status) {
        // Pins are redrawn so the finished treasure shows as found, and an open board updates only
        // that treasure's row.
        refreshTreasurePins();
        refreshScore();
        if (mScoreBoard != null && status != null) {
            mScoreBoard.updateTreasure(status);
        }
    }

    @Override
    protected void onGameFinished() {
        // Stops position reports, rebuilds the menu without the running-game items and shows the
        // final board.
        mPositionHandler.removeCallbacks(mPositionUpdate);
        invalidateOptionsMenu();
        refreshScore();
        showScoreBoard(true);
    }

    @Override
    protected void onGameStatusChanged() {
        // invalidateOptionsMenu runs onPrepareOptionsMenu again, so item visibility follows the
        // new status.
        invalidateOptionsMenu();
        if (mScoreBoard != null) {
            mScoreBoard.setGameStatus(getGameProgressStatus());
        }
    }

    @Override
    protected void onRewardItemNumberChanged() {
        invalidateOptionsMenu();
        refreshScore();
    }

    @Override
    protected void onTeamsUpdated() {
        // mTeamPins is null until the map is ready, so team positions are drawn only after that.
        if (mTeamPins != null) {
            mTeamPins.refreshTeamPositions();
        }
        refreshScore();
        if (mScoreBoard != null) {
            mScoreBoard.refreshTeamScoreBoard(mTeams);
        }
    }
}
