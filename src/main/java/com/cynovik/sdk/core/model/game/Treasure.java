/*
 * Holds one map treasure read from a plist dictionary: its position, capture radius, score,
 * display texts and media, plus the challenges built from its nested array. checkPosition decides
 * whether a point lies within the radius. Routes are added after construction and kept by id. Two
 * treasures are equal exactly when their ids match.
 */
package com.cynovik.sdk.core.model.game;

import android.location.Location;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.util.Collection;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class Treasure implements ChallengeStation {
	public static final String ARCHTYPE_BAG = "treasure_bag";
	public static final String ARCHTYPE_CHEST = "treasure_chest";
	public static final String ARCHTYPE_DIAMOND = "treasure_diamond";
	private static final String PLIST_KEY_TREASURE_ID = "id";
	private static final String PLIST_KEY_TREASURE_LATITUDE = "latitude";
	private static final String PLIST_KEY_TREASURE_LONGITUDE = "longitude";
	private static final String PLIST_KEY_TREASURE_RADIUS = "radius";
	private static final String PLIST_KEY_TREASURE_SCORE = "score";
	private static final String PLIST_KEY_TREASURE_TITLE = "title";
	private static final String PLIST_KEY_TREASURE_SUBTITLE = "subtitle";
	private static final String PLIST_KEY_TREASURE_IMAGE = "image";
	private static final String PLIST_KEY_TREASURE_ARCHTYPE = "archtype";
	private static final String PLIST_KEY_TREASURE_AUDIO = "audio";
	private static final String PLIST_KEY_PAGE = "page";
	private static final String PLIST_KEY_TREASURE_CHALLENGES = "challenges";
	/**
	 * These shared instances serve as fallback values when a key is absent.
	 */
	private static PListString EMPTY_STRING = new PListString();
	private static PListString DEFAULT_TITLE = new PListString("");
	private static PListString DEFAULT_SUBTITLE = new PListString("");

	private String mId;
	private int mRadius;
	private int mScore;
	private Coordinate mLocation;
	private String mTitle;
	private String mSubtitle;
	private String mImageUrl;
	private String mArchtype;
	private String mAudioUrl;
	private boolean mAutoPlayAudio = true;
	private String mPageUrl;

	private boolean mCompleted;
	private File mLocalPageUrl;
	private int mTypeIcon;
	private Challenge[] mChallenges = null;
	private TreeMap<String, GameRoute> mRoutes;

	/**
	 * id, radius, score, latitude, longitude and archtype are read without fallbacks. radius and
	 * score go through Integer.parseInt, so a non-integer value throws NumberFormatException and
	 * no treasure is created.
	 */
	public Treasure(PListDict plistTreasure) {
		mId = plistTreasure.getConfiguration(PLIST_KEY_TREASURE_ID).getValue();
		mRadius = Integer.parseInt(plistTreasure.getConfiguration(PLIST_KEY_TREASURE_RADIUS).getValue());
		mScore = Integer.parseInt(plistTreasure.getConfiguration(PLIST_KEY_TREASURE_SCORE).getValue());
		mLocation = new Coordinate(Float.parseFloat(plistTreasure.getConfiguration(PLIST_KEY_TREASURE_LATITUDE)
				.getValue()), Float.parseFloat(plistTreasure.getConfiguration(PLIST_KEY_TREASURE_LONGITUDE).getValue()));
		mTitle = plistTreasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_TITLE, DEFAULT_TITLE).getValue();
		mSubtitle = plistTreasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_SUBTITLE, DEFAULT_SUBTITLE).getValue();
		mImageUrl = plistTreasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_IMAGE, EMPTY_STRING).getValue();
		mArchtype = plistTreasure.getConfiguration(PLIST_KEY_TREASURE_ARCHTYPE).getValue();
		PListString audio = plistTreasure.getConfiguration(PLIST_KEY_TREASURE_AUDIO);
		// Both an absent and an empty audio entry become null, so callers need only a null check.
		if (audio != null && (!audio.getValue().equals(""))) {
			mAudioUrl = audio.getValue();
		}
		else {
			mAudioUrl = null;
		}
		// Only the exact value 1 enables autoplay; a missing key counts as 1, while 0 or 2 both
		// disable it.
		mAutoPlayAudio = PListUtils.getIntWithDefault(plistTreasure, "auto_play_audio", 1) == 1;
		mPageUrl = PListUtils.getStringOrNull(plistTreasure, PLIST_KEY_PAGE);
		if (StringUtils.isEmpty(mPageUrl))
			mPageUrl = null; // make sure pageUrl is not empty string

		mRoutes = new TreeMap<String, GameRoute>();
		createChallenges(plistTreasure.getConfigurationArray(PLIST_KEY_TREASURE_CHALLENGES));
	}

	/**
	 * Location.distanceBetween writes the distance in metres into dist[0]. The test includes the
	 * edge: with a radius of 25, a point 25.0 m away matches.
	 */
	public boolean checkPosition(Coordinate point) {
		float[] dist = new float[1];
		Location.distanceBetween(point.latitude, point.longitude, mLocation.latitude, mLocation.longitude, dist);
		if (dist[0] <= mRadius) {
			return true;
		}
		else {
			return false;
		}
	}

	public Coordinate getLocation() {
		return mLocation;
	}

	@Override
	public int getScore() {
		return mScore;
	}

	public String getArchtype() {
		return mArchtype;
	}

	public int getRadius() {
		return mRadius;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getImage() {
		return mImageUrl;
	}

	public String getAudio() {
		return mAudioUrl;
	}

	public boolean autoPlayAudio() {
		return mAutoPlayAudio;
	}

	public String getPageUrl() {
		return mPageUrl;
	}

	public GameRoute getRoute(String id) {
		return mRoutes.get(id);
	}

	/**
	 * The values come from the TreeMap, so routes are ordered by id string.
	 */
	public Collection<GameRoute> getRoutes() {
		return mRoutes.values();
	}

	/**
	 * A route with the same id replaces the earlier one.
	 */
	public void addRoute(GameRoute route) {
		mRoutes.put(route.getId(), route);
	}

	@Override
	public Challenge[] getChallenges() {
		return mChallenges;
	}

	/**
	 * An absent array yields an empty one, so after construction getChallenges never returns null.
	 * Each element is cast to PListDict, so an element of any other type throws
	 * ClassCastException.
	 */
	private void createChallenges(PListArray plistChallenges) {
		if (plistChallenges == null) {
			mChallenges = new Challenge[0];
		}
		else {
			mChallenges = new Challenge[plistChallenges.size()];
			for (int i = 0; i < plistChallenges.size(); i++) {
				mChallenges[i] = new Challenge((PListDict) plistChallenges.get(i));
			}
		}
	}

	@Override
	public void setCompleted(boolean isCompleted) {
		mCompleted = isCompleted;
	}

	/**
	 * Equality and hashCode both use only the id, so treasures stay consistent as keys in
	 * hash-based collections.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Treasure && mId.equals(((Treasure) o).getId());
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	public int getTypeIcon() {
		return mTypeIcon;
	}
}
