/*
 * Singleton client for the game endpoints of the server. Each method builds a relative or absolute
 * URL, sends it through RequestUtil or directly through the shared OkHttpClient, and turns the
 * reply (plist dict, plain string, JSON or HTTP status) into a value or an error on the returned
 * Rx type. Creating a game chains two calls: start_game returns a six-letter invitation code,
 * which accept_invitation turns into a GameInstance. Joining may fall through to rejoin_game, and
 * the join reply also sets the server clock that getCurrentServerTimeMillis reads from then on.
 * The in-game calls (position, treasure, challenge, hide, finish, team finished) all use one
 * shared single-thread scheduler.
 */
package com.cynovik.sdk.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.util.Log;
import android.util.Patterns;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.exception.JoinGameException;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.RejoinGameResult;
import com.cynovik.sdk.core.util.ImageUtil;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Implements the LfyGameManager contract; the private constructor and the eagerly built instance
 * mean every caller shares the one scheduler and the one clock.
 */
class GameManager implements LfyMaster.LfyGameManager {
    /**
     * Built when the class is first loaded, so getInstance needs no locking.
     */
    private static final GameManager ourInstance = new GameManager();
    /**
     * An RxJava SingleScheduler runs its work on one thread in submission order. Its work is never
     * run in parallel, so position updates, treasure reports and challenge uploads run one at a
     * time in the order they are scheduled.
     */
    private SingleScheduler mGameProgressScheduler;
    /**
     * Null until a join reply carries _current_server_time; each such reply replaces it with a
     * fresh clock.
     */
    private GameClock mGameClock;

    private GameManager() {
        mGameProgressScheduler = new SingleScheduler();
        // Started once here and never stopped, so the scheduler lives as long as the singleton.
        mGameProgressScheduler.start();
    }

    static GameManager getInstance() {
        return ourInstance;
    }

    @Override
    public long getCurrentServerTimeMillis() {
        // Falls back to the device wall clock until a join reply has supplied server time.
        return mGameClock == null ? System.currentTimeMillis() : mGameClock.getCurrentServerTimeMillis();
    }

    @Override
    public Single<String> createGameInstance(final LfyCatalogItem gameObject) {
        // Three steps, each run only if the one before succeeded: get the invitation code, fetch
        // the instance for that code, then let the catalog item register the started game and emit
        // its invitationCode. An error at any step ends the Single with that error.
        return createGameInstanceInternal(gameObject).flatMap(code -> getGameInfoWithCode(code)
                .map(instance ->
                        gameObject.gameStarted(
                                instance,
                                (CatalogManager) LfyMaster.getInstance().getCatalogManager(),
                                false
                        ).invitationCode
                ));
    }

    @Override
    public Single<? extends JoinGameResult> joinGame(int gameInstanceId, String userName, String email, String userId, String metadata, boolean playingSolo) {
        try {
            // Three optional parameters are each an empty string when absent. user_id is inserted
            // as given. metadata and email are URL-encoded, and email is sent only if it matches
            // Patterns.EMAIL_ADDRESS. Example: userName "Ann B", playingSolo true and no other
            // extras give nick_name=Ann+B&playing_solo=1.
            String url = String.format("/game/phone/join_game2/?game_instance_id=%s&nick_name=%s&playing_solo=%s%s%s%s",
                    gameInstanceId,
                    URLEncoder.encode(userName, "UTF-8"),
                    playingSolo ? 1 : 0,
                    StringUtils.isBlank(userId) ? "" : "&user_id=" + userId,
                    StringUtils.isBlank(metadata) ? "" : "&metadata=" + URLEncoder.encode(metadata, "UTF-8"),
                    (StringUtils.isBlank(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) ? "" : "&email=" + URLEncoder.encode(email, "UTF-8"));
            return RequestUtil.getPListDict(url)
                    .flatMap(dict -> {
                        // The reply's status_code decides which branch below builds the result.
                        String statusCode = dict.getConfiguration("status_code").getValue();

                        // The server time is taken before the status check, so the clock is
                        // updated even when the join itself fails. A malformed value is logged and
                        // the previous clock is kept.
                        String serverTime = PListUtils.getStringOrNull(dict, "_current_server_time");
                        if (serverTime != null) {
                            try {
                                mGameClock = new GameClock(Long.parseLong(serverTime));
                            } catch (NumberFormatException e) {
                                Log.e(GameManager.class.getName(), "parse server time error", e);
                            }
                        }

                        // A finished or already-joined game is not an error here; a second request
                        // to rejoin_game supplies the result instead.
                        if ("FINISHED".equals(statusCode) || "REJOIN_GAME".equals(statusCode)) {
                            return rejoinGame(gameInstanceId);
                        }
                        if ("WAIT_GAME".equals(statusCode)) {
                            // WAIT_GAME carries its team under the keys team_id and team_name,
                            // whereas rejoin_game uses id and name.
                            return Single.just(new JoinGameResult(
                                    dict.getConfiguration("team_id").getValue(),
                                    dict.getConfiguration("player_id").getValue(),
                                    dict.getConfiguration("team_name").getValue()));
                        }
                        // Any other status becomes an error that carries the whole reply dict for
                        // the caller to inspect.
                        throw new JoinGameException(dict);
                    });
        } catch (UnsupportedEncodingException e) {
            // Reached only if UTF-8 encoding throws while the URL is built, so no request is sent.
            return Single.error(e);
        }
    }

    @Override
    public Single<String> loginOrRegister(final String userName, final String email) {
        // The blocking OkHttp call is made inside fromCallable and subscribed on the io scheduler,
        // so nothing is sent until subscription and the caller's thread is not blocked.
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                LfyMaster master = LfyMaster.getInstance();
                OkHttpClient okHttpClient = master.getOkHttpClient();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email", email);
                jsonObject.put("name", userName);
                jsonObject.put("device_id", master.getDeviceId());
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
                Request request = new Request.Builder()
                        .url(master.getServerPath() + "/game/apis/login_or_register")
                        .post(requestBody)
                        .addHeader("Accept", "application/json")
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                // Success needs an HTTP 2xx with a body and a non-zero user_id. optInt yields 0
                // when user_id is missing or not numeric, so that case becomes an error carrying
                // the JSON "status" field (also 0 when absent). A non-2xx reply errors with the
                // HTTP code.
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject json = new JSONObject(response.body().string());
                    int userId = json.optInt("user_id");
                    if (userId != 0) {
                        return String.valueOf(userId);
                    } else {
                        throw new InvalidResponseCodeException(json.optInt("status"));
                    }
                } else {
                    throw new InvalidResponseCodeException(response.code());
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<PListDict> getJoinedTeams(int gameInstanceId) {
        // Returns the server's dict unchanged; the caller interprets the team entries.
        return RequestUtil.getPListDict(String.format("/game/phone/get_joined_teams/?game_instance_id=%s", gameInstanceId));
    }

    @Override
    public String getGameLoginUrl(String email, String userName, String languageCode) {
        LfyMaster master = LfyMaster.getInstance();
        // Values are inserted as given, without URL encoding, and the email is sent under the
        // player_id parameter after the hash fragment.
        return String.format("%s/index.html#/game/login?player_id=%s&player_name=%s&app=%s&language_code=%s",
                master.getServerPath(),
                email,
                userName,
                master.getAppId(),
                languageCode);
    }

    @Override
    public String getChatPageUrl(String userId, String playerId, String instanceId) {
        // Path order is observer, userId, playerId, chat, instanceId.
        return String.format("%s/index.html#/observer/%s/%s/chat/%s", LfyMaster.getInstance().getServerPath(), userId, playerId, instanceId);
    }

    @Override
    public Pair<String, Boolean> parseGameLoginResultUrl(String uri) {
        // Returns null when the prefix is absent. Example:
        // "cynovik:game_login?user_id=42&remember_me=TRUE" gives ("42", true). A missing user_id
        // gives a null first value, and if a key repeats, the last occurrence wins.
        if (uri.startsWith("cynovik:game_login?")) {
            // 19 is the length of "cynovik:game_login?". Likewise 8 is the length of "user_id="
            // and 12 the length of "remember_me=".
            uri = uri.substring(19);
            String[] parts = uri.split("&");
            String userId = null;
            boolean rememberMe = false;
            for (String part : parts) {
                if (part.indexOf("user_id=") == 0) {
                    userId = part.substring(8);
                } else if (part.indexOf("remember_me=") == 0) {
                    rememberMe = "true".equalsIgnoreCase(part.substring(12));
                }
            }

            return new Pair<>(userId, rememberMe);
        }

        return null;
    }

    @Override
    public Single<Boolean> startGameInstance(int gameInstanceId) {
        // Succeeds only when the body is exactly "SUCCESS"; any other text, including a different
        // case, becomes an error holding that text.
        return RequestUtil.makeCall(String.format("/game/phone/start_game_instance/?game_instance_id=%s", gameInstanceId)).map(new Function<Response, Boolean>() {
            @Override
            public Boolean apply(Response response) throws Exception {
                String body = response.body().string();
                if (body != null && "SUCCESS".equals(body)) {
                    return true;
                } else {
                    throw new Exception("start game instance failed: " + body);
                }
            }
        });
    }

    @Override
    public Maybe<PListDict> sendPositionUpdate(int instanceId, String teamId, int score, Coordinate coordinate, long lastMessage) {
        // Without a coordinate no request is made and the Maybe completes empty.
        if (coordinate != null) {
            // last_message is appended only when lastMessage is non-zero. Example: team "t1",
            // instance 5, score 30, lastMessage 0 gives
            // ...team_id=t1&game_instance_id=5&score=30&latitude=..&longitude=.. with no
            // last_message.
            return RequestUtil.getPListDict(String.format("/game/phone/update_position/?team_id=%s&game_instance_id=%s&score=%s&latitude=%s&longitude=%s%s",
                    teamId, instanceId, score, coordinate.latitude, coordinate.longitude, lastMessage == 0 ? "" : "&last_message=" + lastMessage), mGameProgressScheduler).toMaybe();
        } else {
            return Maybe.empty();
        }
    }

    @Override
    public Single<PListDict> sendTreasureFound(long foundTime, boolean isStation, int gameInstanceId, String gameTeamId, int gameTeamScore, Coordinate teamPosition, String challengeOrStationId, int totalScore, String message) {
        // Position parameters are omitted entirely when teamPosition is null.
        String location = teamPosition != null ? String.format("&latitude=%s&longitude=%s",
                teamPosition.latitude,
                teamPosition.longitude) : "";
        // isStation picks the parameter name, station_id or treasure_id, under which the same id
        // is sent.
        String stationOrChallengeId = String.format(isStation ? "&station_id=%s" : "&treasure_id=%s",
                challengeOrStationId);
        // Uri.encode percent-encodes the free-text message; a null message omits description.
        String challengeDescription = message != null ? String.format("&description=%s", Uri.encode(message)) : "";

        // A foundTime of zero or less omits _time.
        String time = foundTime > 0 ? String.format("&_time=%s", foundTime) : "";

        // gameTeamScore goes into score and totalScore into score_earned. The optional pieces
        // follow in the order time, location, id, description.
        return RequestUtil.getPListDict(String.format("/game/phone/treasure_found/?team_id=%s&game_instance_id=%s&score=%s&score_earned=%s%s%s%s%s",
                gameTeamId, gameInstanceId, gameTeamScore, totalScore, time, location, stationOrChallengeId, challengeDescription), mGameProgressScheduler);
    }

    @Override
    public Single<Boolean> sendChallengeResult(int instanceId, String gameTeamId, int gameTeamScore, Coordinate teamPosition, String challengeId, boolean challengeResult, File image, File video, int scoreEarned, String challengeAnswer, int timePenalty) {
        // The multipart body, including the image re-encoding, is built inside the callable, so
        // that work also runs on the game-progress scheduler rather than on the caller's thread.
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                LfyMaster master = LfyMaster.getInstance();
                Request request = new Request.Builder()
                        .url(master.getServerPath() + "/game/phone/challenge_completed/")
                        .post(getChallengeResultBody(instanceId, gameTeamId, gameTeamScore, teamPosition,
                                challengeId, challengeResult ? "True" : "False", image, video, scoreEarned, challengeAnswer, timePenalty))
                        .build();
                OkHttpClient okHttpClient = master.getOkHttpClient();
                // try-with-resources closes the response after the plist is read. The result is
                // true whenever the body parses to a non-null plist, and a non-2xx status throws
                // with its code.
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        return PListUtils.getPListFromInputStream(response.body().byteStream()) != null;
                    } else {
                        throw new InvalidResponseCodeException(response.code());
                    }
                }
            }
        }).subscribeOn(mGameProgressScheduler);
    }

    @Override
    public Single<Boolean> useElixirInvisible(String teamId, int instanceId) {
        // The reply plist's root element must read exactly "OK"; anything else becomes an error
        // with that text.
        return RequestUtil.getPList(String.format("/game/phone/hide_team/?team_id=%s&game_instance_id=%s", teamId, instanceId), mGameProgressScheduler)
                .map(new Function<PList, Boolean>() {
                    @Override
                    public Boolean apply(PList pList) throws Exception {
                        String response = pList.getRootElement().toString();
                        if (!"OK".equals(response)) {
                            throw new Exception("hide team failed: " + response);
                        }
                        return true;
                    }
                });
    }

    @Override
    public Single<Boolean> stopGameInstance(String teamId, int gameInstanceId) {
        // The reply is compared as plain text against "OK"; any other body becomes an error.
        return RequestUtil.getString(String.format("/game/phone/finish_game/?team_id=%s&game_instance_id=%s", teamId, gameInstanceId), mGameProgressScheduler).map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String s) throws Exception {
                if (!"OK".equals(s)) {
                    throw new Exception("stop game instance failed: " + s);
                } else {
                    return true;
                }
            }
        });
    }

    @Override
    public Single<Boolean> sendTeamFinished(long finishTime, String teamId, int instanceId) {
        // As with treasure reports, a non-positive finishTime sends no _time.
        String teamFinishTime = finishTime > 0 ? String.format("&_time=%s", finishTime) : "";
        // json=true is sent with the request and the reply is read as a JSONObject, so the request
        // fails if the body does not parse as JSON.
        return RequestUtil.getJSONObject(String.format("/game/phone/team_finished/?team_id=%s&game_instance_id=%s&json=true%s", teamId, instanceId, teamFinishTime), mGameProgressScheduler).map(new Function<JSONObject, Boolean>() {
            @Override
            public Boolean apply(JSONObject jsonObject) throws Exception {
                // The response content is not used; a successful call is enough.
                return true;
            }
        });
    }

    /**
     * welcome_message is always sent empty. The device id lets the server associate the new
     * instance with this device.
     */
    private Single<String> createGameInstanceInternal(final LfyCatalogItem gameObject) {
        LfyMaster master = LfyMaster.getInstance();
        return RequestUtil.makeCall(
                String.format("/game/phone/start_game/?game_id=%s&welcome_message=&device_id=%s",
                        gameObject.getId(),
                        master.getDeviceId()))
                .map(new Function<Response, String>() {
                    @Override
                    public String apply(Response response) throws Exception {
                        ResponseBody body = response.body();
                        String code = body != null ? body.string() : null;
                        // Only a body of exactly six uppercase ASCII letters, such as "ABCDEF", is
                        // accepted; "abcdef", "ABCDE" or a null body all become errors.
                        if (code != null && code.matches("[A-Z]{6}")) {
                            return code;
                        } else {
                            throw new Exception("get wrong invitation code: " + code);
                        }
                    }
                });
    }

    private Single<GameInstance> getGameInfoWithCode(final String code) {
        // The same six-letter check is repeated so that a bad code fails with
        // InvalidInvitationCodeException before any request is sent.
        if (code != null && code.matches("[A-Z]{6}")) {
            return RequestUtil.getPListDict("/game/phone/accept_invitation/?invitation_code=" + code)
                    .map(dict -> new GameInstance(code, dict));
        } else {
            return Single.error(new InvalidInvitationCodeException(code));
        }
    }

    private Single<? extends JoinGameResult> rejoinGame(int gameInstanceId) {
        String url = String.format("/game/phone/rejoin_game/?game_instance_id=%s",
                gameInstanceId);
        return RequestUtil.getPListDict(url)
                .map(new Function<PListDict, JoinGameResult>() {
                    @Override
                    public JoinGameResult apply(PListDict dict) throws Exception {
                        String statusCode = dict.getConfiguration("status_code").getValue();
                        // status_code is dereferenced without a null check, so a reply lacking it
                        // surfaces as an error on the Single.
                        if (statusCode.equals("WAIT_GAME")) {
                            return new JoinGameResult(
                                    dict.getConfiguration("id").getValue(),
                                    dict.getConfiguration("player_id").getValue(),
                                    dict.getConfiguration("name").getValue());
                        } else if (statusCode.equals("REJOIN_GAME")) {
                            // A missing game_status is treated as "ONGOING".
                            String gamesStatus = PListUtils.getConfigurationWithDefault(dict, "game_status", "ONGOING");
                            // start_time stays 0 when the key is absent or its value is not a
                            // number.
                            long startTime = 0L;
                            if (dict.containsKey("start_time")) {
                                try {
                                    startTime = Long.parseLong(dict.getConfiguration("start_time").getValue());
                                } catch (NumberFormatException e) {
                                    //ignore
                                }
                            }


                            // team_score must parse as an integer or the Single errors.
                            // is_organizer is true only for the exact text "True", and
                            // game_duration defaults to 0.
                            return new RejoinGameResult(
                                    dict.getConfiguration("id").getValue(),
                                    dict.getConfiguration("player_id").getValue(),
                                    dict.getConfiguration("name").getValue(),
                                    dict.getConfigurationArray("joined_teams"),
                                    Integer.valueOf(dict.getConfiguration("team_score").getValue()),
                                    dict.getConfiguration("is_organizer").getValue().equals("True"),
                                    gamesStatus,
                                    startTime,
                                    PListUtils.getIntWithDefault(dict, "game_duration", 0));
                        } else {
                            // Statuses other than WAIT_GAME and REJOIN_GAME, FINISHED included,
                            // end as a JoinGameException.
                            throw new JoinGameException(dict);
                        }
                    }
                });
    }


    /**
     * Builds the form for challenge_completed. The required fields are always present, and
     * latitude and longitude fall back to 0.0 when there is no location.
     */
    private RequestBody getChallengeResultBody(int currentInstance, String currentTeamId, int currentTeamScore, Coordinate location, String challengeId, String challengeCompleted, File image, File video, int totalScore, String challengeAnswer, int timePenalty) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("game_instance_id", String.valueOf(currentInstance));
        builder.addFormDataPart("team_id", currentTeamId);
        builder.addFormDataPart("score", String.valueOf(currentTeamScore));
        builder.addFormDataPart("latitude", String.valueOf(location != null ? location.latitude : 0.0));
        builder.addFormDataPart("longitude", String.valueOf(location != null ? location.longitude : 0.0));
        builder.addFormDataPart("challenge_id", challengeId);
        builder.addFormDataPart("challenge_completed", challengeCompleted);
        builder.addFormDataPart("score_earned", String.valueOf(totalScore));

        // description is added only for a non-null answer, and time_penalty only when it is
        // non-zero.
        if (challengeAnswer != null) {
            builder.addFormDataPart("description", challengeAnswer);
        }

        if (timePenalty != 0) {
            builder.addFormDataPart("time_penalty", String.valueOf(timePenalty));
        }

        if (image != null) {
            // The image file is passed to ImageUtil with 1024 by 1024 bounds and then re-encoded
            // as JPEG at quality 80, so the uploaded bytes differ from the file on disk.
            Bitmap bitmap = ImageUtil.getScaledBitmap(image, 1024, 1024);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, new BufferedOutputStream(os));
            builder.addFormDataPart("image", image.getName(), RequestBody.create(MediaType.parse("image/jpeg"), os.toByteArray()));
        }

        if (video != null) {
            // The video file is attached as it is, declared as video/mp4 whatever its real format.
            builder.addFormDataPart("video", video.getName(), RequestBody.create(MediaType.parse("video/mp4"), video));
        }

        // The shared base parameters are appended last, after all challenge fields.
        RequestUtil.appendBaseParam(builder);
        return builder.build();
    }

    /**
     * Anchors one server timestamp to the monotonic elapsedRealtime counter, so later readings
     * advance with device uptime and ignore changes to the wall clock.
     */
    final static class GameClock {
        private final long serverTimeStamp;
        private final long elapsedTime;

        GameClock(long serverTimeStamp) {
            this.serverTimeStamp = serverTimeStamp;
            // Snapshot taken when the clock is built. Example: server time 1000000 with
            // elapsedRealtime 5000 here reads 1003000 once elapsedRealtime reaches 8000.
            elapsedTime = SystemClock.elapsedRealtime();
        }

        long getCurrentServerTimeMillis() {
            return serverTimeStamp + (SystemClock.elapsedRealtime() - elapsedTime);
        }
    }

}
