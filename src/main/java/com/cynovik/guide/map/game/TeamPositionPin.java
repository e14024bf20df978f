package com.cynovik.guide.map.game;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.game.Team;

/**
 * Map pin for another team's last known position, titled with the team name. The team must have a
 * position.
 */
public class TeamPositionPin extends PopupOverlay.PinWithPopup {
    private final Team mTeam;

    public TeamPositionPin(Team team) {
        super(new MarkerOptions()
                .title(team.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_team))
                .position(Utils.toLatLng(team.getPosition()))
                .anchor(0.5f, 0.5f));
        mTeam = team;
    }

    public Team getTeam() {
        return mTeam;
    }

    @Override
    public View getPopupView(Context context, GoogleMap map) {
        // The map's default window shows the team name.
        return null;
    }
}
