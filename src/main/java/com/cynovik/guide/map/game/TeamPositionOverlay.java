/*
 * Shows a pin for every other team in the shared team map that has a known position, rebuilding
 * all pins on each refresh.
 */
package com.cynovik.guide.map.game;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.sdk.core.model.game.Team;

import java.util.Map;

public class TeamPositionOverlay extends PopupOverlay<TeamPositionPin> {
    private Map<String, Team> mTeams = null;
    private String mMyTeamId;

    public TeamPositionOverlay(Context c, GoogleMap googleMap, Map<String, Team> teams, String myTeamId) {
        super(c, googleMap);
        mTeams = teams;
        mMyTeamId = myTeamId;
        refreshTeamPositions();
    }

    public void refreshTeamPositions() {
        // Clearing first makes each refresh rebuild the pins from the map's current contents, so a
        // team whose position became null loses its pin.
        clearOverlays();

        for (String teamId : mTeams.keySet()) {
            Team team = mTeams.get(teamId);
            // The caller's own team, matched by id, is skipped, as is any team with a null
            // position.
            if (team.getPosition() != null && !teamId.equals(mMyTeamId))
                addOverlay(new TeamPositionPin(team));

        }
    }

}
