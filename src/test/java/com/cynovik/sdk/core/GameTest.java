/*
 * Plays a treasure-hunt game on the server through the SDK game manager: creating an instance of
 * guide 103, joining it as team Crew, polling its state, starting and finishing it, and sending
 * positions, treasures, a challenge picture and an invisibility elixir. The helpers build on each
 * other. joinedGame creates the instance and joins it, storing instance and team in fields that
 * later calls read, startedGame then starts it, and poll takes one answer from the repeated
 * joined-teams request. Each test must therefore call a helper before it uses instance or team.
 */
package com.cynovik.sdk.core;

import static com.cynovik.sdk.core.Sdk.await;
import static com.cynovik.sdk.core.Sdk.error;
import static com.cynovik.sdk.core.Sdk.freshCatalog;
import static com.cynovik.sdk.core.Sdk.master;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.guide.TestGuideApp;
import com.cynovik.guide.game.Settings;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.RejoinGameResult;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The position sent with the position, treasure and challenge requests; its latitude comes
     * back as text.
     */
    private static final Coordinate CHEST = new Coordinate(55.6832, 12.5948);
    private final LfyMaster.LfyGameManager games = master().getGameManager();
    /**
     * Set by joinedGame from the catalogue item's game info once the instance has been created.
     */
    private int instance;
    /**
     * This device's join answer; its teamId identifies the team in every later request.
     */
    private JoinGameResult team;

    @Test
    public void createJoinPollAndStartAGame() {
        String code = joinedGame();
        // Invitation codes are six upper-case letters, and the catalogue item keeps the one just
        // created.
        assertTrue(code.matches("[A-Z]{6}"));
        assertEquals(code, master().getCatalogManager().findGuideById("103").getGameInfo().invitationCode);
        // A first join is a plain JoinGameResult, not a rejoin.
        assertFalse(team instanceof RejoinGameResult);
        assertEquals("Crew", team.teamName);
        PListDict waiting = poll();
        assertEquals("NOT_STARTED", waiting.getConfiguration("status_code").getValue());
        assertEquals(team.teamId, ((PListDict) waiting.getConfigurationArray("joined_teams").get(0)).getConfiguration("id").getValue());
        // The creating device's team is reported as organizer, its boolean rendered as True.
        assertEquals("True", waiting.getConfiguration("is_organizer").getValue());

        assertTrue(await(games.startGameInstance(instance)));
        assertEquals("ONGOING", poll().getConfiguration("status_code").getValue());
    }

    @Test
    public void sendPosition() {
        startedGame();
        // The reply is the game state, with this team first in teams_info.
        PListDict reply = await(games.sendPositionUpdate(instance, team.teamId, 0, CHEST, 0).toSingle());

        assertEquals("ONGOING", reply.getConfiguration("status_code").getValue());
        PListDict own = (PListDict) reply.getConfigurationArray("teams_info").get(0);
        assertEquals(team.teamId, own.getConfiguration("id").getValue());
        assertEquals("55.6832", own.getConfiguration("latitude").getValue());
        // With a null coordinate, blockingGet returns null, so no reply is produced.
        assertNull(games.sendPositionUpdate(instance, team.teamId, 0, null, 0).blockingGet());
    }

    @Test
    public void sendTreasureFound() {
        startedGame();
        // as GameBaseActivity.TreasureFoundRequest builds it
        PListDict reply = await(games.sendTreasureFound(games.getCurrentServerTimeMillis(), false, instance, team.teamId, 10,
                CHEST, "t1", 10, "The chest & the map"));
        assertEquals("SUCCESS", reply.getConfiguration("status_code").getValue());
        // The score of 10 matches the single treasure just sent.
        assertEquals("10", reply.getConfiguration("team_score").getValue());
        // the team's shared page lists the treasure with its whole title
        String code = master().getCatalogManager().findGuideById("103").getGameInfo().invitationCode;
        // Fetches the observer page for this game code and team; the title appears HTML-escaped
        // after the treasure id.
        assertTrue(TestGuideApp.page(master().getServerPath() + "/observer/" + code + "/" + team.teamId + "/player", null)
                .contains("<li>t1 The chest &amp; the map</li>"));
    }

    /** The picture goes up as a JPEG under its own name. */
    @Test
    public void sendChallengeResult() throws Exception {
        startedGame();
        File picture = new File(TestGuideApp.sdkContext().getCacheDir(), "crew.png");
        Files.copy(new File("stubs/cms/content/sample_app/guides/103/common/chest.png").toPath(), picture.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // Where the test server stores uploads, per instance and team; the name c2-crew.png joins
        // the challenge id "c2" with the file name.
        File stored = new File(System.getProperty("java.io.tmpdir"), "cms-uploads/" + instance + "/" + team.teamId + "/c2-crew.png");
        // Deleted first, so reading it below proves that this upload wrote it.
        stored.delete();

        // as GameBaseActivity.ChallengeResultRequest builds it
        assertTrue(await(games.sendChallengeResult(instance, team.teamId, 15, CHEST, "c2", true, picture, null, 5, null, 0)));
        byte[] jpeg = Files.readAllBytes(stored.toPath());
        // A JPEG starts with the bytes FF D8, and the first two bytes combined as an unsigned
        // big-endian value check exactly that, though the name keeps .png.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
    }

    @Test
    public void hideTeam() {
        startedGame();
        // as GameBaseActivity.hideMyPosition sends it
        assertTrue(await(RequestUtil.retrySingle(games.useElixirInvisible(team.teamId, instance), 3)));
    }

    @Test
    public void finishGame() {
        startedGame();
        // Reporting the team finished and then stopping the instance moves the polled status to
        // FINISHED.
        assertTrue(await(games.sendTeamFinished(games.getCurrentServerTimeMillis(), team.teamId, instance)));
        assertTrue(await(games.stopGameInstance(team.teamId, instance)));
        assertEquals("FINISHED", poll().getConfiguration("status_code").getValue());
    }

    /** A device joining again gets its team back: while waiting as a plain join, once started with the game's state. */
    @Test
    public void joiningAgainRejoins() {
        joinedGame();
        // Joining again before the start returns the same team id.
        assertEquals(team.teamId, join().teamId);

        await(games.startGameInstance(instance));
        // One treasure of 10 points, so the rejoin below must report a score of 10 and the ONGOING
        // status.
        await(games.sendTreasureFound(0, false, instance, team.teamId, 10, CHEST, "t1", 10, null));
        RejoinGameResult playing = (RejoinGameResult) join();
        assertEquals(team.teamId, playing.teamId);
        assertEquals(10, playing.teamScore);
        assertTrue(playing.isOrganizer);
        assertEquals("ONGOING", playing.gameStatus);
        // Only this device's team has joined.
        assertEquals(1, playing.joinedTeams.size());
    }

    /** HTTP errors reach the caller with their code (GuideDetailCallback.startGame tells a locked game by 403). */
    @Test
    public void gameErrorsCarryTheServerCode() {
        LfyCatalogItem tour = freshCatalog().findGuideById("101");
        // Guide 101 is not a game, and both requests are answered with a 404 carried by
        // InvalidResponseCodeException.
        assertEquals(404, ((InvalidResponseCodeException) error(games.createGameInstance(tour))).code());
        assertEquals(404, ((InvalidResponseCodeException) error(games.joinGame(1, "Crew", "", null, "", false))).code());
    }

    /** A new game joined by this device, as GuideDetailCallback.startGame and WaitGameStartFragment do. */
    private String joinedGame() {
        LfyCatalogItem game = freshCatalog().findGuideById("103");
        // createGameInstance resolves to the invitation code; the new instance id is read from the
        // item's game info next.
        String code = await(games.createGameInstance(game));
        instance = game.getGameInfo().gameInstanceId;
        team = join();
        return code;
    }

    /** ... and started, as WaitGameStartActivity does. */
    private void startedGame() {
        joinedGame();
        await(games.startGameInstance(instance));
    }

    /** As WaitGameStartFragment.onAttach joins. */
    private JoinGameResult join() {
        // Joins under the team name Crew with the user id from Settings; the remaining arguments
        // are empty strings, null or false.
        return await(games.joinGame(instance, "Crew", "", Settings.getInstance().getUserId(), "", false));
    }

    /** The first answer of WaitGameStartFragment.resumePulling's polling. */
    private PListDict poll() {
        AtomicReference<PListDict> first = new AtomicReference<>();
        // repeatSingle reissues the joined-teams request with a count of 10; only the first answer
        // is kept, and disposing the subscription once it arrives stops the polling.
        Disposable polling = RequestUtil.repeatSingle(games.getJoinedTeams(instance), 10)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(first::set);
        TestGuideApp.waitFor(() -> first.get() != null);
        polling.dispose();
        return first.get();
    }
}
