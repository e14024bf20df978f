/*
 * Drives the outdoor treasure hunt end to end under Robolectric: creating, joining and starting a
 * game instance, playing it on the map, ending it and rejoining it. A second team is played by
 * plain HTTP calls to the test server's /game/phone/ routes through phone, while this device's
 * team "Crew" goes through the game manager and the real screens. Most tests get their game from
 * startedGame, which creates the instance, joins both teams, starts it and builds the intent that
 * hunt opens. hunt records each game-screen controller in mHunts so tearDown can close them, and
 * tearDown then polls until the persisted request queue is gone or empty. Rx results are collected
 * by await, and position changes go through moveTo.
 */
package com.cynovik.guide.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.GuideDetailActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.TestGuideApp;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.game.view.ChatView;
import com.cynovik.guide.game.view.ScoreBoard;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.guide.game.challenge.UploadPicture;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.google.android.gms.maps.SupportMapFragment;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The outdoor treasure hunt (guide 103) through its screens, against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreasureHuntTest {
    /**
     * Game manager of the LfyMaster singleton, used by startedGame and by the rejoin test to make
     * calls as this device.
     */
    private final LfyMaster.LfyGameManager mGames = LfyMaster.getInstance().getGameManager();

    /**
     * Controllers of the game screens opened through hunt, in opening order; only these are closed
     * by tearDown, while detail, waiting and chest screens built directly are not.
     */
    private final List<ActivityController<TreasureHuntActivity>> mHunts = new ArrayList<>();

    /**
     * The game screen is closed after each test, as leaving the game does, and the request queue
     * (which outlives the test as it outlives a screen) is let run empty.
     */
    @After
    public void tearDown() {
        // Runs the lifecycle back down in its usual order, pause before stop before destroy, as
        // the activity would see it when the player leaves.
        mHunts.forEach(hunt -> hunt.pause().stop().destroy());
        // Same queue file that requestsMadeOfflineAreKeptAndResent inspects; its content is read
        // as a serialized Collection of pending requests.
        File queue = new File(LfyResource.getFilesRootPath(), "persisted-requests");
        // The test ends only when the file is absent or its collection is empty, so requests
        // queued here cannot reach the server during the next test.
        TestGuideApp.waitFor(() -> !queue.exists() || ((java.util.Collection<?>) FileUtils.readObjectFromFile(queue)).isEmpty());
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is kept so
     * tearDown can close it, and the last list entry is the one just added.
     */
    private TreasureHuntActivity hunt(Intent intent) {
        mHunts.add(Robolectric.buildActivity(TreasureHuntActivity.class, intent).setup());
        return mHunts.get(mHunts.size() - 1).get();
    }

    @Before
    public void setUp() {
        // Both location permissions are granted before any activity is built, so the simulated
        // fixes from moveTo are not refused for lack of permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LfyMaster.LfyCatalogManager catalog = LfyMaster.getInstance().getCatalogManager();
        // The catalog manager is a singleton that survives between tests, so only the first test
        // in a run fetches the catalog.
        if (!catalog.isInitialized()) {
            AtomicBoolean updated = new AtomicBoolean();
            // Subscribing before checkUpdate means an update emitted while checkUpdate runs is not
            // missed; waitFor then polls the flag.
            catalog.observeUpdates().subscribe(c -> updated.set(true));
            catalog.checkUpdate();
            TestGuideApp.waitFor(updated::get);
        }
    }

    /** Jobs 1-3: the organiser creates the game on its detail screen, joins with a nickname and starts it. */
    @Test
    public void createJoinAndStartAGame() {
        // Guide 103's cache and game info are wiped first, so the first install tap has to create
        // a new instance rather than reuse one.
        LfyCatalogItem game = LfyMaster.getInstance().getCatalogManager().findGuideById("103");
        // as the detail screen's "delete content" leaves it
        LfyMaster.getInstance().getDownloadManager().removeCacheForGuide(game);
        game.clearGameInfo();
        Activity detail = Robolectric.buildActivity(GuideDetailActivity.class,
                new Intent().putExtra(GuideDetailActivity.EXTRA_GUIDE_ID, "103")).setup().get();
        TextView install = detail.findViewById(R.id.btn_install);
        install.performClick();
        // instance created, then the game downloaded; the next tap joins
        TestGuideApp.waitFor(() -> game.getGameInfo() != null && install.isEnabled()
                && LfyMaster.getInstance().getDownloadManager().isDownloadedItem(game));
        // getNextStartedActivity consumes the recorded intent; if the first tap has not already
        // opened the waiting screen, a second tap is made to join.
        Intent wait = shadowOf(detail).getNextStartedActivity();
        if (wait == null) {
            install.performClick();
            wait = shadowOf(detail).getNextStartedActivity();
        }
        assertEquals(WaitGameStartActivity.class.getName(), wait.getComponent().getClassName());
        // Read after creation, since the invitation code exists only once the instance has been
        // made; it must then appear in the waiting screen's code field.
        String code = game.getGameInfo().invitationCode;

        // Built from the exact intent the detail screen started, so the extras it passes are the
        // ones under test.
        WaitGameStartActivity waiting = Robolectric.buildActivity(WaitGameStartActivity.class, wait).setup().get();
        assertTrue(((TextView) waiting.findViewById(R.id.invitation_code)).getText().toString().contains(code));
        enterNickname(waiting, "Crew");
        ListView teams = waiting.findViewById(R.id.joined_teams);
        TextView start = waiting.findViewById(R.id.start_game_instance);
        // The start button is expected to become visible for the organiser only after the join has
        // gone through, so it is polled for.
        TestGuideApp.waitFor(() -> start.getVisibility() == View.VISIBLE);
        // Each adapter item is a Pair whose second element is the team name shown in the list.
        assertEquals("Crew", ((android.util.Pair<?, ?>) teams.getAdapter().getItem(0)).second);
        // The nickname is also stored in Settings, keyed by the invitation code.
        assertEquals("Crew", Settings.getInstance().getTeamNameForCode(code));

        start.performClick();
        // Tapping start is expected to finish the waiting screen and open the game screen, whose
        // extras are then checked against game info and the waiting screen's mTeamId.
        TestGuideApp.waitFor(waiting::isFinishing);
        Intent hunt = shadowOf(waiting).getNextStartedActivity();
        assertEquals(TreasureHuntActivity.class.getName(), hunt.getComponent().getClassName());
        assertEquals("103", hunt.getStringExtra("com.cynovik.treasurehunt.GAME_ID"));
        assertEquals(game.getGameInfo().gameInstanceId, hunt.getIntExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", 0));
        assertEquals(waiting.mTeamId, hunt.getStringExtra("com.cynovik.treasurehunt.USER_TEAM_ID"));
        // The default false makes a missing IS_ORGANIZER extra fail the assertion instead of
        // passing it.
        assertTrue(hunt.getBooleanExtra("com.cynovik.treasurehunt.IS_ORGANIZER", false));
        // JOINED_TEAMS travels as a serializable Map keyed by team id, which must already hold
        // this device's team.
        assertTrue(((java.util.Map<?, ?>) hunt.getSerializableExtra("com.cynovik.treasurehunt.JOINED_TEAMS"))
                .containsKey(waiting.mTeamId));
    }

    /** Job 2: a player redeems the code HUNTER, joins with a nickname after another team and waits for its start. */
    @Test
    public void joinWithCodeAndWaitForTheOrganiser() throws Exception {
        // The redeemed item already carries game info, so the instance id is available without an
        // install tap.
        LfyCatalogItem game = ((RedeemResultSingleItem) await(LfyMaster.getInstance().getCatalogManager().redeemCode("HUNTER"))).item;
        int instance = game.getGameInfo().gameInstanceId;
        // Rivals join from the other phone before this device, which makes the later two-team
        // count hold only once Deckhands have joined too.
        String rivals = phone("join_game2", instance, "nick_name=Rivals").getConfiguration("team_id").getValue();
        Activity detail = Robolectric.buildActivity(GuideDetailActivity.class, new Intent()
                .putExtra(GuideDetailActivity.EXTRA_GUIDE_ID, "103").putExtra(GuideDetailActivity.FROM_REDEEM, true)).setup().get();
        TextView install = detail.findViewById(R.id.btn_install);
        install.performClick();
        // Unlike the organiser test, no game-info condition is needed here, because the redeem
        // step already supplied it.
        TestGuideApp.waitFor(() -> install.isEnabled() && LfyMaster.getInstance().getDownloadManager().isDownloadedItem(game));
        // peekNextStartedActivity does not consume the intent, so the second tap is made only if
        // nothing has started yet, and getNextStartedActivity below takes it.
        if (shadowOf(detail).peekNextStartedActivity() == null) {
            install.performClick();
        }
        WaitGameStartActivity waiting = Robolectric.buildActivity(WaitGameStartActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        enterNickname(waiting, "Deckhands");
        ListView teams = waiting.findViewById(R.id.joined_teams);
        TestGuideApp.waitFor(() -> teams.getAdapter().getCount() == 2);
        // A player who did not create the game sees the start button hidden and the player hint in
        // the title bar.
        assertEquals(View.INVISIBLE, waiting.findViewById(R.id.start_game_instance).getVisibility());
        assertEquals(waiting.getString(R.string.title_bar_hint_player),
                ((TextView) waiting.findViewById(R.id.title_bar_hint)).getText().toString());

        // The start is sent as Rivals from the other phone; the waiting screen must notice it on
        // its own and finish.
        phone("start_game_instance", instance, "team_id=" + rivals);
        TestGuideApp.waitFor(waiting::isFinishing);
        Intent hunt = shadowOf(waiting).getNextStartedActivity();
        assertEquals(TreasureHuntActivity.class.getName(), hunt.getComponent().getClassName());
        // Default true makes a missing extra fail, so the assertion proves a non-organiser flag
        // was actually passed.
        assertFalse(hunt.getBooleanExtra("com.cynovik.treasurehunt.IS_ORGANIZER", true));
        assertEquals("HUNTER", hunt.getStringExtra("com.cynovik.treasurehunt.GAME_CODE"));
    }

    /**
     * Jobs 4-7: on the map the team's position goes to the server and the other team shows as a pin;
     * walking into the chest's radius opens it; its HTML challenge (answered with a hint) and its
     * picture upload reach the server and the score.
     */
    @Test
    public void playFindTheChestAndSolveItsChallenges() throws Exception {
        Started game = startedGame();
        TreasureHuntActivity hunt = hunt(game.intent);
        moveTo(55.6840, 12.5940);
        // Ten seconds of main-looper time let delayed and repeating tasks of the game screen run,
        // such as the position upload.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Each poll also reports Rivals at their own position and reads back Crew's latitude from
        // teams_info, repeating until the server holds this device's position as the string
        // "55.684".
        TestGuideApp.waitFor(() -> "55.684".equals(PListUtils.getStringOrNull(team(phone("update_position", game.instance,
                "team_id=" + game.rivals + "&score=0&latitude=55.6828&longitude=12.5951"), game.team), "latitude")));
        // Another ten looper seconds let the game screen fetch the other team, after which its
        // marker titles are polled until "Rivals" shows.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestGuideApp.waitFor(() -> markerTitles(hunt).contains("Rivals"));

        // This position is expected to lie within the chest's radius, so the fix alone starts
        // TreasureFoundActivity with the chest's title, page, two unfinished challenges and a
        // score of 10.
        moveTo(55.6832, 12.5948);
        Intent found = shadowOf(hunt).getNextStartedActivity();
        assertEquals(TreasureFoundActivity.class.getName(), found.getComponent().getClassName());
        assertEquals("The chest", found.getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE"));
        assertEquals("t1.html", found.getStringExtra("com.cynovik.treasurehunt.TREASURE_PAGE"));
        assertEquals(2, found.getIntExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_UNFINISHED", 0));
        assertEquals(hunt.getString(R.string.hint_treasure_hunt_score, 10), scoreText(hunt));

        // The chest screen's controller is kept open until both challenges are done and is
        // destroyed at the end, returning to the map.
        ActivityController<TreasureFoundActivity> chest = Robolectric.buildActivity(TreasureFoundActivity.class, found).setup();
        ShadowLooper.idleMainLooper();
        // Tapping the challenge status is expected to start the first challenge, read through the
        // recorded started-activity intents.
        chest.get().findViewById(R.id.hint_challenge_status).performClick();
        ShadowLooper.idleMainLooper();
        ChallengeBase quiz = Robolectric.buildActivity(ChallengeBase.class, shadowOf(hunt).getNextStartedActivity()).setup().get();
        // find walks the fragment container depth-first for the first WebView.
        WebView page = find(quiz.findViewById(R.id.fragment_container), WebView.class);
        // the challenge's file page reads no other file and no other origin
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        // Feeding the completion URL to the page's WebViewClient acts as the page reporting a
        // correct answer given with the hint.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cynovik://challenge_completed?correct=true&hint_used=true");
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.challenge_result).getVisibility());
        quiz.findViewById(R.id.btn_continue).performClick();
        ShadowLooper.idleMainLooper();

        // Both challenges run in ChallengeBase; the fragment_class extra decides which one it
        // hosts, here UploadPicture.
        Intent next = shadowOf(hunt).getNextStartedActivity();
        assertEquals(UploadPicture.class.getName(), next.getStringExtra("fragment_class"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registering an activity for ACTION_IMAGE_CAPTURE gives the camera intent something to
        // resolve to in the shadow package manager.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        cameraApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        cameraApp.activityInfo.applicationInfo.packageName = "com.example.camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        ChallengeBase upload = Robolectric.buildActivity(ChallengeBase.class, next).setup().get();
        upload.findViewById(R.id.upload_picture_take).performClick();
        // The take-picture tap is expected to start the camera for a result; the test then writes
        // the picture itself at the path the upload screen reads, upload/<instance>_c2.jpg in its
        // files dir.
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        File picture = new File(upload.getFilesDir(), "upload/" + game.instance + "_c2.jpg");
        Files.copy(new File("stubs/cms/content/sample_app/guides/103/common/chest.png").toPath(), picture.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // RESULT_OK comes with null data, so the picture has to be taken from that file path, not
        // from the result intent.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        // The send button is polled until it enables, as it only does once the picture is ready.
        TestGuideApp.waitFor(() -> upload.findViewById(R.id.upload_picture_send).isEnabled());
        ((TextView) upload.findViewById(R.id.upload_picture_description)).setText("At the anchor");
        upload.findViewById(R.id.upload_picture_send).performClick();
        upload.findViewById(R.id.btn_continue).performClick();
        ShadowLooper.idleMainLooper();

        File stored = new File(System.getProperty("java.io.tmpdir"), "cms-uploads/" + game.instance + "/" + game.team + "/c2-" + picture.getName());
        TestGuideApp.waitFor(stored::isFile);
        chest.pause().stop().destroy();
        // Destroying the chest screen and idling returns to the map, where the score is now 20,
        // ten more than right after the find.
        ShadowLooper.idleMainLooper();
        assertEquals(hunt.getString(R.string.hint_treasure_hunt_score, 20), scoreText(hunt));
        // The server's figure is checked from Rivals' side, which may lag the screen, hence the
        // polling.
        TestGuideApp.waitFor(() -> score(game, game.rivals, game.team).equals("20"));
        // Called as Crew with its current score of 20, the answer is expected to report a
        // time_penalty of 30 after the hinted answer.
        assertEquals("30", team(phone("update_position", game.instance, "team_id=" + game.team + "&score=20"), game.team)
                .getConfiguration("time_penalty").getValue());
    }

    /** The score of a team as another team sees it. */
    private static String score(Started game, String viewer, String team) {
        // The update_position call made as the viewer returns teams_info, and the score is read as
        // a string from the target team's entry; team throws AssertionError if that entry is
        // missing.
        return team(phone("update_position", game.instance, "team_id=" + viewer + "&score=0"), team).getConfiguration("score").getValue();
    }

    /**
     * Jobs 8-9: the scoreboard and chat over the map (the chat page lists the messages posted from its form and from
     * the other team, in order); the organiser ends the game, which ends it for the team.
     */
    @Test
    public void scoreboardChatAndTheEndOfTheGame() {
        Started game = startedGame();
        TreasureHuntActivity hunt = hunt(game.intent);
        ViewGroup root = hunt.findViewById(R.id.treasure_hunt_root);
        // Menu items are fed straight to onOptionsItemSelected; the scoreboard is added as a view
        // inside the root and should list both teams.
        hunt.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scoreboard));
        ScoreBoard board = find(root, ScoreBoard.class);
        assertEquals(2, ((ListView) board.findViewById(R.id.score_board_main_all_teams)).getAdapter().getCount());
        board.findViewById(R.id.score_board_btn_close).performClick();
        // find returns null once the close button has removed the scoreboard from the tree.
        assertNull(find(root, ScoreBoard.class));

        hunt.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chat));
        // The chat is a ChatView inside the root whose WebView's last loaded URL points at the
        // chat page.
        WebView chat = find(root, ChatView.class).findViewById(R.id.webview);
        String url = shadowOf(chat).getLastLoadedUrl();
        TestGuideApp.page(url, null);
        // where index.html's script goes on to: the route in its hash, to which the page's form posts
        String chatPage = url.replace("/index.html#", "");
        // The first post goes as this device's player; the path segment "/<team>1/" is the player
        // id, team id plus "1" as in USER_PLAYER_ID.
        TestGuideApp.page(chatPage, "message=Ahoy");
        // Swapping that segment for the Rivals' player id posts the second message as the other
        // team.
        TestGuideApp.page(chatPage.replace("/" + game.team + "1/", "/" + game.rivals + "1/"), "message=Aye");
        String messages = TestGuideApp.page(chatPage, null);
        // (?s) lets . span line breaks, so the page only has to hold Crew, Ahoy, Rivals and Aye in
        // that order; the page text is the failure message.
        assertTrue(messages, messages.matches("(?s).*Crew.*Ahoy.*Rivals.*Aye.*"));
        // Back closes the chat overlay while the game screen stays open.
        hunt.onBackPressed();
        assertNull(find(root, ChatView.class));

        moveTo(55.6840, 12.5940);
        hunt.onOptionsItemSelected(new RoboMenuItem(R.id.menu_end_game));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The game's status as Rivals see it on the server must become FINISHED.
        TestGuideApp.waitFor(() -> phone("get_joined_teams", game.instance, "team_id=" + game.rivals)
                .getConfiguration("status_code").getValue().equals("FINISHED"));
        // After the looper has run, the team's own screen must show the scoreboard and a dialog
        // titled game_over.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestGuideApp.waitFor(() -> find(root, ScoreBoard.class) != null);
        assertEquals(hunt.getString(R.string.game_over),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    /** Job 10: a treasure found while offline is kept in the request queue and sent once the server answers again. */
    @Test
    public void requestsMadeOfflineAreKeptAndResent() throws Exception {
        Started game = startedGame();
        TreasureHuntActivity hunt = hunt(game.intent);
        String server = LfyMaster.getInstance().getServerPath();
        int closedPort;
        // A ServerSocket bound to port 0 gets a free port; closing it at the end of the try leaves
        // nothing listening there, so requests to it fail to connect.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LfyMaster.getInstance().setServerPath("http://127.0.0.1:" + closedPort);
        // The finally block restores the saved server path even if an assertion fails, which the
        // waits in tearDown and later tests rely on.
        try {
            // This position is expected to open the bag, whose found request cannot reach the
            // unreachable server.
            moveTo(55.6826, 12.5956);
            ActivityController<TreasureFoundActivity> bag = Robolectric.buildActivity(TreasureFoundActivity.class,
                    shadowOf(hunt).getNextStartedActivity()).setup();
            bag.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
            File queue = new File(LfyResource.getFilesRootPath(), "persisted-requests");
            // The instanceof check also covers a queue file that is missing or not yet written
            // (null), before its size is required to be exactly 1.
            TestGuideApp.waitFor(() -> FileUtils.readObjectFromFile(queue) instanceof java.util.Collection
                    && ((java.util.Collection<?>) FileUtils.readObjectFromFile(queue)).size() == 1);
        } finally {
            LfyMaster.getInstance().setServerPath(server);
        }
        // With the real server restored, Crew's score of 5 appearing on the server shows the
        // queued request was resent.
        TestGuideApp.waitFor(() -> score(game, game.rivals, game.team).equals("5"));
    }

    /** A call ringing while the bag's audio still loads holds it back; it plays once the call has ended. */
    @Test
    public void aCallWhileTheTreasureAudioLoadsHoldsItUntilTheCallEnds() {
        // Every media source reports a 10-second duration and a 50 ms preparation delay, so the
        // bag's audio is still preparing when the call rings.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 50));
        // as on a phone, a call on a player in the wrong state ends in its error listener
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Clears AudioPlayer's shared player so the one used here is created after the listeners
        // above are set.
        AudioPlayer.destroyPlayer();
        TreasureHuntActivity hunt = hunt(startedGame().intent);
        moveTo(55.6826, 12.5956);
        ActivityController<TreasureFoundActivity> bag = Robolectric.buildActivity(TreasureFoundActivity.class,
                shadowOf(hunt).getNextStartedActivity()).setup();
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // One looper second is well past the preparation delay, so the audio not playing is due to
        // the ringing call, not to loading.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(bag.get().isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Returning the call state to idle must start playback without any further action on the
        // bag screen.
        ShadowLooper.idleMainLooper();
        assertTrue(bag.get().isPlaying());
        bag.pause().stop().destroy();
    }

    /** A team joining a running game again (say after a restart) goes straight back to the map with its score. */
    @Test
    public void joiningARunningGameAgainRejoinsTheTeam() {
        Started game = startedGame();
        // Records a found treasure for Crew on the server before the rejoin, so the rejoined map
        // must show a score of 10.
        await(mGames.sendTreasureFound(0, false, game.instance, game.team, 10, null, "t2", 10, null));
        // The waiting screen gets only the game id and locale, no instance or team; joining again
        // as "Crew" must return the existing team id and status ONGOING.
        WaitGameStartActivity waiting = Robolectric.buildActivity(WaitGameStartActivity.class, new Intent()
                .putExtra("com.cynovik.treasurehunt.GAME_ID", "103").putExtra("com.cynovik.treasurehunt.GAME_LOCALE", "en"))
                .setup().get();
        enterNickname(waiting, "Crew");
        TestGuideApp.waitFor(waiting::isFinishing);
        Intent again = shadowOf(waiting).getNextStartedActivity();
        assertEquals(game.team, again.getStringExtra("com.cynovik.treasurehunt.USER_TEAM_ID"));
        assertEquals("ONGOING", again.getStringExtra("com.cynovik.treasurehunt.GAME_STATUS"));
        TreasureHuntActivity hunt = hunt(again);
        // The game screen opened from that intent must stay open rather than finish.
        assertFalse(hunt.isFinishing());
        assertEquals(hunt.getString(R.string.hint_treasure_hunt_score, 10), scoreText(hunt));
    }

    /** A game of this device's team, started, with a second team "Rivals" that joined from another phone. */
    private Started startedGame() {
        LfyCatalogItem item = LfyMaster.getInstance().getCatalogManager().findGuideById("103");
        Started game = new Started();
        // createGameInstance yields the invitation code and fills the item's game info, from which
        // the instance id is read below.
        String code = await(mGames.createGameInstance(item));
        if (!LfyMaster.getInstance().getDownloadManager().isDownloadedItem(item)) {
            // Started without callbacks; isDownloadedItem is then polled until the download
            // completes.
            LfyMaster.getInstance().getDownloadManager().downloadItem(item, item.getLocale("en"), null, null).subscribe();
            TestGuideApp.waitFor(() -> LfyMaster.getInstance().getDownloadManager().isDownloadedItem(item));
        }
        game.instance = item.getGameInfo().gameInstanceId;
        // Joins as this device's user id; the returned teamId becomes the team the screen plays
        // as.
        game.team = await(mGames.joinGame(game.instance, "Crew", "", Settings.getInstance().getUserId(), "", false)).teamId;
        game.rivals = phone("join_game2", game.instance, "nick_name=Rivals").getConfiguration("team_id").getValue();
        // Fetched after both teams have joined, so JOINED_TEAMS holds both, and before the start
        // call.
        PListDict joined = await(mGames.getJoinedTeams(game.instance));
        await(mGames.startGameInstance(game.instance));
        // as WaitGameStartActivity.gameStarted starts the game screen
        game.intent = new Intent(RuntimeEnvironment.getApplication(), TreasureHuntActivity.class)
                .putExtra("com.cynovik.treasurehunt.GAME_ID", "103")
                .putExtra("com.cynovik.treasurehunt.GAME_CODE", code)
                .putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", game.instance)
                .putExtra("com.cynovik.treasurehunt.GAME_LOCALE", "en")
                .putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", game.team)
                .putExtra("com.cynovik.treasurehunt.USER_PLAYER_ID", game.team + "1")
                .putExtra("com.cynovik.treasurehunt.JOINED_TEAMS", Game.getTeams(joined.getConfigurationArray("joined_teams")))
                .putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", true);
        return game;
    }

    /**
     * Holds the instance id, this device's team id, Rivals' team id and the game-screen intent;
     * only startedGame fills it.
     */
    private static final class Started {
        int instance;
        String team;
        String rivals;
        Intent intent;
    }

    /** A game call from another team's phone (its own device id). */
    private static PListDict phone(String call, int instance, String params) {
        // Every call uses the device id rival-phone and appends params as given, so the server
        // treats it as another phone.
        try (InputStream in = new URL(TestGuideApp.server().url() + "/game/phone/" + call
                + "/?device_id=rival-phone&game_instance_id=" + instance + "&" + params).openStream()) {
            byte[] body = in.readAllBytes();
            // Only a body starting with '<' is parsed as a plist; an empty or other body, or a
            // root that is not a dict, gives null.
            Object root = body.length > 0 && body[0] == '<'
                    ? PListUtils.getPListFromInputStream(new java.io.ByteArrayInputStream(body)).getRootElement() : null;
            return root instanceof PListDict ? (PListDict) root : null;
        } catch (IOException e) {
            // IOException becomes AssertionError, so a failed call fails the test with its cause.
            throw new AssertionError(e);
        }
    }

    /** A team's entry in an update_position answer. */
    private static PListDict team(PListDict answer, String id) {
        // Linear scan of teams_info returning the first entry whose id matches.
        PListArray teams = answer.getConfigurationArray("teams_info");
        for (int i = 0; i < teams.size(); i++) {
            if (((PListDict) teams.get(i)).getConfiguration("id").getValue().equals(id)) {
                return (PListDict) teams.get(i);
            }
        }
        throw new AssertionError("no team " + id);
    }

    private static <T> T await(Single<T> single) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Success and error land in the same reference; an RxJava 2 Single never emits null, so
        // any non-null value means it has finished.
        single.observeOn(AndroidSchedulers.mainThread()).subscribe(result::set, result::set);
        TestGuideApp.waitFor(() -> result.get() != null);
        // An error ends the test as an AssertionError wrapping the cause.
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    private static void moveTo(double latitude, double longitude) {
        // Accuracy of 5 m and a current time and elapsed-realtime stamp make the fix look fresh
        // and precise.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        // Drains the main looper so callbacks of the location update run before the caller looks
        // for the next started activity.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> markerTitles(TreasureHuntActivity hunt) {
        List<String> titles = new ArrayList<>();
        ((SupportMapFragment) hunt.getSupportFragmentManager().findFragmentByTag("map_frag"))
                .getMapAsync(map -> map.getMarkers().forEach(m -> titles.add(m.getTitle())));
        ShadowLooper.idleMainLooper();
        return titles;
    }

    private static String scoreText(TreasureHuntActivity hunt) {
        return ((TextView) hunt.findViewById(R.id.treasure_hunt_score)).getText().toString();
    }

    /**
     * Depth-first, pre-order search that also checks the view itself; it returns the first match
     * or null, which tests use to assert a view is gone.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the name into the nickname dialog and taps OK. */
    private static void enterNickname(WaitGameStartActivity activity, String name) {
        // The nickname dialog is a DialogFragment tagged nickname_dialog that the waiting screen
        // shows at setup.
        MaterialDialog dialog = (MaterialDialog) ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("nickname_dialog")).getDialog();
        // The custom view is a LinearLayout whose second child is the name field.
        EditText input = (EditText) ((LinearLayout) dialog.getCustomView()).getChildAt(1);
        input.setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }
}
