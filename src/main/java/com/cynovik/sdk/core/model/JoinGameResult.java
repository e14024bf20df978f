/*
 * Immutable holder for a team id, player id and team name; RejoinGameResult extends it with resume
 * state.
 */
package com.cynovik.sdk.core.model;

/**
 * <p>Class representing join result</p>
 *
 */
public class JoinGameResult {

    public final String teamId;
    public final String playerId;
    public final String teamName;

    public JoinGameResult(final String teamId, final String playerId, final String teamName) {
        this.teamId = teamId;
        this.playerId = playerId;
        this.teamName = teamName;
    }
}
