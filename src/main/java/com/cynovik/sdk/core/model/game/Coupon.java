package com.cynovik.sdk.core.model.game;

import android.util.JsonReader;
import android.util.JsonToken;

import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;

/**
 * A reward a team earns by finding a number of treasures (TREASURE) or by reaching a score
 * (SCORE). JSON keys: id, type, requirement, title, subtitle (text or locale to text) and image.
 */
public class Coupon implements Serializable {
	private static final long serialVersionUID = -3271786164316925618L;
	private static final String KEY_REQUIREMENT = "requirement";

	public enum CouponType {TREASURE, SCORE}

	private String mId;
	private CouponType mType;
	private int mRequirement;
	private String mTitle;
	private String mSubtitle;
	private String mImage;
	private File mImageFile;

	/**
	 * Reads one coupon object. A coupon without id or with an unknown type is read to its end and
	 * then rejected with JSONException.
	 */
	public Coupon(JsonReader reader, IndoorGuide guide) throws IOException, JSONException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (Constants.PLIST_KEY_ID.equals(name)) {
				mId = reader.nextString();
			}
			else if (Constants.PLIST_KEY_TYPE.equals(name)) {
				String type = reader.nextString();
				mType = "TREASURE".equalsIgnoreCase(type) ? CouponType.TREASURE
						: "SCORE".equalsIgnoreCase(type) ? CouponType.SCORE : null;
			}
			else if (KEY_REQUIREMENT.equals(name)) {
				mRequirement = reader.nextInt();
			}
			else if (Constants.PLIST_KEY_TITLE.equals(name)) {
				mTitle = getText(reader, guide.getLocale());
			}
			else if (Constants.PLIST_KEY_SUBTITLE.equals(name)) {
				mSubtitle = getText(reader, guide.getLocale());
			}
			else if (Constants.PLIST_KEY_IMAGE.equals(name)) {
				mImage = IndoorFloor.getString(reader);
				mImageFile = LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), mImage);
			}
			else {
				reader.skipValue();
			}
		}
		reader.endObject();
		if (mId == null || mType == null) {
			throw new JSONException("Invalid coupon " + mId);
		}
	}

	private static String getText(JsonReader reader, String locale) throws IOException {
		return reader.peek() == JsonToken.BEGIN_OBJECT ? IndoorFloor.getString(reader, locale) : IndoorFloor.getString(reader);
	}

	public String getId() {
		return mId;
	}

	public CouponType getType() {
		return mType;
	}

	public int getRequirement() {
		return mRequirement;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getImage() {
		return mImage;
	}

	public File getImageFile() {
		return mImageFile;
	}
}
