package com.cynovik.sdk.core.model.game;

import android.util.JsonReader;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.IOException;

/**
 * One task of a treasure or region. Its challenge_type names the screen that runs it (e.g.
 * "upload_picture"; unknown types run as an HTML challenge from challenges/&lt;type&gt;.html), and
 * a non-zero template picks challenges/&lt;template&gt;.html instead. Solving it earns the score
 * and, when given, a reward item ("elixir_invisible" or "extra_treasure").
 */
public class Challenge {
	private static final String KEY_TYPE = "challenge_type";
	private static final String KEY_PARAMETER = "parameter";
	private static final String KEY_TEMPLATE = "template";
	private static final String KEY_REWARD_ITEM_ID = "reward_item_id";
	private static final String KEY_REWARD_ITEM_EXT_NAME = "reward_item_ext_name";

	private String mId;
	private String mName;
	private String mParameter;
	private int mTemplate;
	private int mScore;
	private int mTimePenaltyForHint;
	private String mRewardItemId;
	private String mRewardItemExtName;

	public Challenge(PListDict data) {
		mId = PListUtils.getStringOrNull(data, Constants.PLIST_KEY_ID);
		mName = PListUtils.getStringOrNull(data, KEY_TYPE);
		mParameter = PListUtils.getStringOrNull(data, KEY_PARAMETER);
		mTemplate = PListUtils.getIntWithDefault(data, KEY_TEMPLATE, 0);
		mScore = PListUtils.getIntWithDefault(data, Constants.PLIST_KEY_SCORE, 0);
		mTimePenaltyForHint = PListUtils.getIntWithDefault(data, Constants.PLIST_KEY_TIME_PENALTY, 0);
		mRewardItemId = PListUtils.getStringOrNull(data, KEY_REWARD_ITEM_ID);
		mRewardItemExtName = PListUtils.getStringOrNull(data, KEY_REWARD_ITEM_EXT_NAME);
	}

	/**
	 * Reads one JSON object with the same keys as the plist form; unknown keys are skipped.
	 */
	public Challenge(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (Constants.PLIST_KEY_ID.equals(name)) {
				mId = reader.nextString();
			}
			else if (KEY_TYPE.equals(name)) {
				mName = reader.nextString();
			}
			else if (KEY_PARAMETER.equals(name)) {
				mParameter = reader.nextString();
			}
			else if (KEY_TEMPLATE.equals(name)) {
				mTemplate = reader.nextInt();
			}
			else if (Constants.PLIST_KEY_SCORE.equals(name)) {
				mScore = reader.nextInt();
			}
			else if (Constants.PLIST_KEY_TIME_PENALTY.equals(name)) {
				mTimePenaltyForHint = reader.nextInt();
			}
			else if (KEY_REWARD_ITEM_ID.equals(name)) {
				mRewardItemId = reader.nextString();
			}
			else if (KEY_REWARD_ITEM_EXT_NAME.equals(name)) {
				mRewardItemExtName = reader.nextString();
			}
			else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	public String getId() {
		return mId;
	}

	public String getChallengeName() {
		return mName;
	}

	public String getChallengeParameter() {
		return mParameter;
	}

	public int getChallengeTemplate() {
		return mTemplate;
	}

	public int getScore() {
		return mScore;
	}

	public int getTimePenaltyForHint() {
		return mTimePenaltyForHint;
	}

	public String getRewardItemId() {
		return mRewardItemId;
	}

	public String getRewardItemExtName() {
		return mRewardItemExtName;
	}
}
