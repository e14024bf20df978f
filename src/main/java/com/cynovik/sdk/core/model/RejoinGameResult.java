/*
 * Extends the join result with the state needed to resume a game: joined teams, team score,
 * organizer flag, status, start time and duration, all fixed at construction.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListArray;

public final class RejoinGameResult extends JoinGameResult {

    public final PListArray joinedTeams;
    public final int teamScore;
    public final boolean isOrganizer;
    public final String gameStatus;
    public final long startTime;
    public final int gameDuration;

    public RejoinGameResult(
            final String teamId, final String playerId, final String teamName,
            final PListArray joinedTeams, final int teamScore,
            final boolean isOrganizer, final String gameStatus, final long startTime, final int gameDuration) {
        super(teamId, playerId, teamName);
        // The PListArray reference passed in is kept as is, not copied.
        this.joinedTeams = joinedTeams;
        this.teamScore = teamScore;
        this.isOrganizer = isOrganizer;
        this.gameStatus = gameStatus;
        this.startTime = startTime;
        this.gameDuration = gameDuration;
    }
}
