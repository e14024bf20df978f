/*
 * Contract for a game model: mode flags, id and locale, a team map keyed by string that
 * updateTeams refreshes from a plist array, coupons, and challenge-station lookup by treasure id.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListArray;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;

import java.util.List;
import java.util.Map;

public interface GameInterface {

    boolean isIndoor();

    boolean isOffline();

    boolean useTimer();

    String getId();

    String getLocale();

    Map<String, Team> getTeams();

    void updateTeams(PListArray teams, String skipId);

    List<Coupon> getCoupons();

    ChallengeStation getTreasure(String treasureId);
}
