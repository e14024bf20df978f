/*
 * Describes one indoor beacon by its uuid, major and minor values, its x and y position, a max
 * value and a floor-activation flag. fromJson reads these from a single JSON object; each absent
 * key keeps a default. The used flag is separate state that the parser never touches and callers
 * set and read.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

public class GuideBeacon {
	public static final String NAME_ID = "id";

	public static final String NAME_MAJOR = "major";

	public static final String NAME_MINOR = "minor";

	public static final String NAME_POSITION_X = "x";

	public static final String NAME_POSITION_Y = "y";

	public static final String NAME_MAX = "max";

	public static final String NAME_ACTIVATE_FLOOR = "activate_floor";

	public static final String NAME_UUID = "uuid";
	/**
	 * Used as the max value when a beacon's JSON omits "max".
	 */
	public static final double DEFAULT_MAX = 5.5;
	private static final String TAG = "GuideBeacon";
	private int mId;
	private int mMajor;
	private int mMinor;
	private double mPositionX;
	private double mPositionY;
	private double mMaxDistance;
	private boolean mActivateFloor = false;

	private String mUuid;

	private boolean mUsed = false;

	public GuideBeacon(
		int id,
		String uuid,
		int major,
		int minor,
		double x,
		double y,
		double max,
		boolean activateFloor) {
		mId = id;
		mUuid = uuid;
		mMajor = major;
		mMinor = minor;
		mPositionX = x;
		mPositionY = y;
		mMaxDistance = max;
		mActivateFloor = activateFloor;
	}

	/**
	 * The reader must be positioned at the start of an object and is left just past its end, so a
	 * caller can parse an array by calling this once per element. Missing keys give id, major,
	 * minor, x and y of 0, a null uuid, DEFAULT_MAX and no floor activation.
	 */
	static GuideBeacon fromJson(JsonReader reader) throws IOException {
		int id = 0;
		String uuid = null;
		int major = 0;
		int minor = 0;
		double x = 0;
		double y = 0;
		double max = DEFAULT_MAX;
		boolean activateFloor = false;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (NAME_ID.equals(name)) {
				id = reader.nextInt();
			}
			else if (NAME_MAJOR.equals(name)) {
				major = reader.nextInt();
			}
			else if (NAME_MINOR.equals(name)) {
				minor = reader.nextInt();
			}
			else if (NAME_POSITION_X.equals(name)) {
				x = reader.nextDouble();
			}
			else if (NAME_POSITION_Y.equals(name)) {
				y = reader.nextDouble();
			}
			else if (NAME_MAX.equals(name)) {
				max = reader.nextDouble();
			}
			else if (NAME_ACTIVATE_FLOOR.equals(name)) {
				activateFloor = reader.nextBoolean();
			}
			else if (NAME_UUID.equals(name)) {
				uuid = reader.nextString();
			}
			else {
				Log.e(TAG, "Skip beacon value for name: " + name);
				reader.skipValue();
			}
		}
		reader.endObject();
		return new GuideBeacon(id, uuid, major, minor, x, y, max, activateFloor);
	}

	public void setUsed(boolean used) {
		mUsed = used;
	}

	public boolean isUsed() {
		return mUsed;
	}

	public int getId() {
		return mId;
	}

	public String getUUID() {
		return mUuid;
	}

	public int getMajor() {
		return mMajor;
	}

	public void setMajor(int major) {
		mMajor = major;
	}

	public int getMinor() {
		return mMinor;
	}

	public void setMinor(int minor) {
		this.mMinor = minor;
	}

	public double getPositionX() {
		return mPositionX;
	}

	public void setPositionX(double positionX) {
		this.mPositionX = positionX;
	}

	public double getPositionY() {
		return mPositionY;
	}

	public void setPositionY(double positionY) {
		this.mPositionY = positionY;
	}

	public double getMaxDistance() {
		return mMaxDistance;
	}

	public void setMaxDistance(double maxDistance) {
		this.mMaxDistance = maxDistance;
	}

	public boolean canActivateFloor() {
		return mActivateFloor;
	}
}
