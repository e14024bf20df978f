/*
 * Static helpers that turn app usage events into log lines instead of sending them to an analytics
 * service. Each public method passes an event name and its values in a fixed order to log. log
 * joins them with single spaces and writes the result at info level under the tag "Event". The
 * enum marks whether a guide is outdoor or indoor.
 */
package com.cynovik.guide.manager;

import android.content.Context;

import com.cynovik.guide.util.Log;

/**
 * The app's usage events. There is no analytics service behind it: each event is logged.
 */
public final class EventUtil {
    private static final String TAG = "Event";

    public enum GuideType {
        OUTDOOR, INDOOR
    }

    private EventUtil() {
    }

    /**
     * StringBuilder writes null values as "null"; e.g. log("share", 42) gives "share 42", and the
     * enum values appear by name, such as OUTDOOR.
     */
    private static void log(String event, Object... values) {
        StringBuilder builder = new StringBuilder(event);
        for (Object value : values) {
            builder.append(' ').append(value);
        }
        Log.i(TAG, builder.toString());
    }

    /**
     * The query is logged exactly as typed, with its own spaces kept.
     */
    public static void logSearch(Context context, String query) {
        log("search", query);
    }

    public static void logGuideOpened(Context context, String guideId, GuideType type) {
        log("guide_opened", guideId, type);
    }

    public static void logTourStarted(Context context, String guideId, GuideType type) {
        log("tour_started", guideId, type);
    }

    public static void logTourResumed(Context context, String guideId, GuideType type) {
        log("tour_resumed", guideId, type);
    }

    public static void logPointOpened(Context context, String guideId, GuideType type, Object pointId) {
        log("point_opened", guideId, type, pointId);
    }

    public static void logShare(Context context, Object pointId) {
        log("share", pointId);
    }

    /**
     * Produces lines such as "redeem_game_code ABC true", with the success flag last.
     */
    public static void logRedeemGameCode(Context context, String code, boolean success) {
        log("redeem_game_code", code, success);
    }

    public static void logRedeemVoucherCode(Context context, String code, boolean success) {
        log("redeem_voucher_code", code, success);
    }

    public static void logGameJoined(Context context, String code, GuideType type, String teamName, boolean success, String error) {
        log("game_joined", code, type, teamName, success, error);
    }

    /**
     * Values are logged in parameter order, so a reader of the log must know this order to tell
     * the ids apart.
     */
    public static void logChallengeCompleted(Context context, String gameId, GuideType type, boolean offline,
                                             String gameInstanceId, String challengeId, String teamId, boolean correct) {
        log("challenge_completed", gameId, type, offline, gameInstanceId, challengeId, teamId, correct);
    }

    public static void logGameFinished(Context context, String gameId, GuideType type, boolean offline,
                                       String gameInstanceId, String teamId) {
        log("game_finished", gameId, type, offline, gameInstanceId, teamId);
    }
}
