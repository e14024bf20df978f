/*
 * Models one team in a game, built from a plist dictionary or from an id, a name and a solo flag,
 * and refreshed in place by update and updateMyTeamFromServer. The total score is the earned score
 * plus a separate adjustment, but ranking by compareTo uses only the earned score. Custom
 * writeObject and readObject serialize a subset of the fields in a fixed order. Duration, time
 * penalty and start time are not serialized, so a deserialized team has them at zero.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Team implements Comparable<Team>, Serializable {
	private static final long serialVersionUID = 6454111682917171093L;
	private String mId;
	private String mName;
	private Coordinate mPosition;
	private int mEarnedScore;
	private int mScoreAdjustment;

	private int mDuration;
	private int mTimePenalty;

	private long mStartTime;

	private boolean mIsFinished;
	private boolean mPlayingSolo;

	/**
	 * The order of writes here must match the order of reads in readObject exactly; a missing
	 * position is written as (0, 0).
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(mId);
		oos.writeObject(mName);
		if (mPosition != null) {
			oos.writeDouble(mPosition.latitude);
			oos.writeDouble(mPosition.longitude);
		}
		else {
			oos.writeDouble(0);
			oos.writeDouble(0);
		}
		oos.writeInt(mEarnedScore);
		oos.writeInt(mScoreAdjustment);
		oos.writeBoolean(mIsFinished);
		oos.writeBoolean(mPlayingSolo);
	}

	/**
	 * Because (0, 0) marks "no position", a team that really stood at latitude 0 and longitude 0
	 * reads back with a null position.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		mId = (String) ois.readObject();
		mName = (String) ois.readObject();
		double lat = ois.readDouble();
		double lon = ois.readDouble();
		// a position of (0, 0) is written when there is no position
		if (lat != 0 || lon != 0) {
			mPosition = new Coordinate(lat, lon);
		}
		mEarnedScore = ois.readInt();
		mScoreAdjustment = ois.readInt();
		mIsFinished = ois.readBoolean();
		mPlayingSolo = ois.readBoolean();
	}

	/**
	 * The id is taken only here and never changes afterwards; update fills every other field the
	 * dictionary carries.
	 */
	public Team(PListDict plistTeam) {
		mId = plistTeam.getConfiguration("id").getValue();
		update(plistTeam);
	}

	public Team(String id, String name, boolean playingSolo) {
		mId = id;
		mName = name;
		mPlayingSolo = playingSolo;
	}

	/**
	 * Only keys present in the dictionary change state, and each score passes its current value as
	 * the default, so a partial dictionary leaves the other fields as they were.
	 */
	public void update(PListDict plistTeam) {
		if (plistTeam.containsKey("name"))
			mName = plistTeam.getConfiguration("name").getValue();

		mEarnedScore = PListUtils.getIntWithDefault(plistTeam, "score", mEarnedScore);
		mScoreAdjustment = PListUtils.getIntWithDefault(plistTeam, "score_adjustment", mScoreAdjustment);

		// The position changes only when both keys are present, and the coordinates are parsed as
		// float; an unparseable value clears the position rather than keeping the old one.
		if (plistTeam.containsKey("latitude") && plistTeam.containsKey("longitude")) {
			try {
				mPosition = new Coordinate(Float.parseFloat(plistTeam.getConfiguration("latitude").getValue()),
						Float.parseFloat(plistTeam.getConfiguration("longitude").getValue()));
			}
			catch (NumberFormatException nf) {
				mPosition = null;
			}
		}
		if (plistTeam.containsKey("has_finished")) {
			// The string must equal "True" exactly, so "true" or "1" gives false.
			this.mIsFinished = plistTeam.getConfiguration("has_finished").getValue().equals("True");
		}
		if (plistTeam.containsKey("playing_solo")) {
			mPlayingSolo = (plistTeam.getConfigurationObject("playing_solo") instanceof True);
		}
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public Coordinate getPosition() {
		return mPosition;
	}

	public void setPosition(Coordinate position) {
		mPosition = position;
	}

	/**
	 * For example, an earned score of 120 and an adjustment of -20 give 100.
	 */
	public int getScore() {
		return mEarnedScore + mScoreAdjustment;
	}

	public int getEarnedScore() {
		return mEarnedScore;
	}

	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * Only the first non-zero call takes effect, but updateMyTeamFromServer overwrites the value
	 * unconditionally.
	 */
	public void setStartTime(long startTime) {
		if (mStartTime == 0)
			mStartTime = startTime;
	}

	public void setDuration(int seconds) {
		if (mDuration == 0)
			mDuration = seconds;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getTimePenalty() {
		return mTimePenalty;
	}

	public void setEarnedScore(int earnedScore) {
		mEarnedScore = earnedScore;
	}

	public void scoreEarned(int score) {
		this.mEarnedScore += score;
	}

	public void setScoreAdjustment(int adjustment) {
		this.mScoreAdjustment = adjustment;
	}

	public int getScoreAdjustment() {
		return mScoreAdjustment;
	}

	/**
	 * A missing or unparseable start_time keeps the previous start time.
	 */
	public void updateMyTeamFromServer(PListDict myTeamInfo) {
		mScoreAdjustment = PListUtils.getIntWithDefault(myTeamInfo, "score_adjustment", mScoreAdjustment);
		mDuration = PListUtils.getIntWithDefault(myTeamInfo, "game_duration", mDuration);
		mTimePenalty = PListUtils.getIntWithDefault(myTeamInfo, "time_penalty", mTimePenalty);
		if (myTeamInfo.containsKey("start_time")) {
			try {
				mStartTime = Long.parseLong(myTeamInfo.getConfiguration("start_time").getValue());
			}
			catch (NumberFormatException ex) {
			}
		}
	}

	public boolean isFinished() {
		return mIsFinished;
	}

	public void setFinished(boolean isFinished) {
		this.mIsFinished = isFinished;
	}

	public boolean isPlayingSolo() {
		return mPlayingSolo;
	}

	/**
	 * Sorts by earned score in descending order, ignoring the adjustment, then by id in ascending
	 * order. For example, a team with 50 points returns -1 against a team with 30, so it sorts
	 * first.
	 */
	@Override
	public int compareTo(Team another) {
		if (mEarnedScore < another.mEarnedScore)
			return 1;
		else if (mEarnedScore > another.mEarnedScore)
			return -1;
		else
			return mId.compareTo(another.mId);
	}
}
