/*
 * Builds an immutable record of a game instance from a server response, given either as a
 * property-list dictionary or as a JSON object. Both constructors first require status_code to
 * equal "SUCCESS", ignoring case, and otherwise throw InvalidInvitationCodeException with the
 * invitation code. Only after that check are the fields filled from the response.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GameInstance implements Serializable {
    private static final long serialVersionUID = -5676107061885732738L;

    public final String invitationCode;
    public final String gameId;
    public final int gameInstanceId;
    public final int gameRevision;
    public final String gameStatus;
    public final String welcomeMessage;

    public GameInstance(final String invitationCode, final PListDict result) throws InvalidInvitationCodeException {
        if (!StringUtils.equalsIgnoreCase("SUCCESS", PListUtils.getStringOrNull(result, "status_code"))) {
            throw new InvalidInvitationCodeException(invitationCode);
        }
        this.invitationCode = invitationCode;
        this.gameId = PListUtils.getStringOrNull(result, "game_id");
        // The plist path parses the two numbers from strings, so a value that is not a decimal
        // integer makes Integer.parseInt throw NumberFormatException. The JSON constructor does
        // not fail this way.
        this.gameInstanceId = Integer.parseInt(PListUtils.getStringOrNull(result, "game_instance_id"));
        this.gameRevision = Integer.parseInt(PListUtils.getStringOrNull(result, "game_revision"));
        this.gameStatus = PListUtils.getStringOrNull(result, "game_status");
        this.welcomeMessage = PListUtils.getStringOrNull(result, "welcome_message");
    }

    public GameInstance(final String invitationCode, final JSONObject result) throws InvalidInvitationCodeException {
        // optString returns an empty string for an absent key, so a response with no status_code
        // fails the check and throws.
        if (!StringUtils.equalsIgnoreCase("SUCCESS", result.optString("status_code"))) {
            throw new InvalidInvitationCodeException(invitationCode);
        }
        this.invitationCode = invitationCode;
        // optString yields "" and optInt yields 0 for absent or unusable values, so this path
        // never fails on missing fields after the status check.
        this.gameId = result.optString("game_id");
        this.gameInstanceId = result.optInt("game_instance_id");
        this.gameRevision = result.optInt("game_revision");
        this.gameStatus = result.optString("game_status");
        this.welcomeMessage = result.optString("welcome_message");
    }
}
