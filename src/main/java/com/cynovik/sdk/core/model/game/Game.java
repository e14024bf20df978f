package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * An outdoor treasure hunt read from its guide plist: the Guide keys plus "treasures" (array of
 * treasure dicts) and "use_timer" (rank teams by time instead of score). An offline game is played
 * by the single local team "0".
 */
public class Game extends Guide implements GameInterface {
	private static final String PLIST_KEY_TREASURES = "treasures";
	private static final String PLIST_KEY_USE_TIMER = "use_timer";
	private static final String OFFLINE_TEAM_ID = "0";

	private final String mId;
	private final String mLocale;
	private final boolean mOffline;
	private final boolean mUseTimer;
	private final Map<String, Treasure> mTreasures = new LinkedHashMap<>();
	private final Map<String, Team> mTeams = new TreeMap<>();

	/**
	 * teams may be null. For an offline game without team "0" a solo team "0" is added.
	 */
	public Game(PListDict game, String id, String locale, boolean offline, Map<String, Team> teams) {
		super(game);
		mId = id;
		mLocale = locale;
		mOffline = offline;
		mUseTimer = PListUtils.getBooleanWithDefault(game, PLIST_KEY_USE_TIMER, false);
		PListArray treasures = game.getConfigurationArray(PLIST_KEY_TREASURES);
		for (int i = 0; treasures != null && i < treasures.size(); i++) {
			Treasure treasure = new Treasure((PListDict) treasures.get(i));
			mTreasures.put(treasure.getId(), treasure);
		}
		if (teams != null) {
			mTeams.putAll(teams);
		}
		if (offline && !mTeams.containsKey(OFFLINE_TEAM_ID)) {
			mTeams.put(OFFLINE_TEAM_ID, new Team(OFFLINE_TEAM_ID, "", true));
		}
	}

	/**
	 * Teams of a joined_teams array keyed by id; empty for null.
	 */
	public static HashMap<String, Team> getTeams(PListArray joinedTeams) {
		HashMap<String, Team> teams = new HashMap<>();
		for (int i = 0; joinedTeams != null && i < joinedTeams.size(); i++) {
			Team team = new Team((PListDict) joinedTeams.get(i));
			teams.put(team.getId(), team);
		}
		return teams;
	}

	@Override
	protected File getGuideRoot() {
		return new File(LfyResource.getIndoorRootFolder(mId, mLocale));
	}

	/**
	 * In plist order.
	 */
	public Collection<Treasure> getTreasures() {
		return Collections.unmodifiableCollection(mTreasures.values());
	}

	@Override
	public boolean isIndoor() {
		return false;
	}

	@Override
	public boolean isOffline() {
		return mOffline;
	}

	@Override
	public boolean useTimer() {
		return mUseTimer;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getLocale() {
		return mLocale;
	}

	@Override
	public Map<String, Team> getTeams() {
		return Collections.unmodifiableMap(mTeams);
	}

	/**
	 * New teams are added and known ones updated in place. The team skipId (the player's own) only
	 * takes its server-side values (score adjustment, duration, penalty, start time).
	 */
	@Override
	public void updateTeams(PListArray teams, String skipId) {
		for (int i = 0; teams != null && i < teams.size(); i++) {
			PListDict dict = (PListDict) teams.get(i);
			String teamId = dict.getConfiguration("id").getValue();
			Team team = mTeams.get(teamId);
			if (StringUtils.equalsIgnoreCase(teamId, skipId)) {
				if (team != null) {
					team.updateMyTeamFromServer(dict);
				}
			}
			else if (team == null) {
				mTeams.put(teamId, new Team(dict));
			}
			else {
				team.update(dict);
			}
		}
	}

	@Override
	public List<Coupon> getCoupons() {
		return null;
	}

	@Override
	public ChallengeStation getTreasure(String treasureId) {
		return treasureId != null ? mTreasures.get(treasureId) : null;
	}
}
