/*
 * Parses a marker category from JSON: a localized title, an optional icon under the map resources,
 * a parent id and a display type. getParent and isPOI look up the parent through the marker
 * manager held by the LfyMaster singleton, so the parent category must be available there.
 * Equality and hashing use only the id. Sorting puts show-on-top categories first, then orders by
 * title ignoring case.
 */
package com.cynovik.sdk.core.model;

import android.net.Uri;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.MarkerManager;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.StringUtil;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker Category class for storing the marker categories grouping the markers
 *
 */
public class MarkerCategory implements Serializable, Comparable, IconCategory<MarkerCategory> {

	private static final long serialVersionUID = -5556079162418392502L;

	/**
	 * BOTH is the only value that counts for both the map and the list.
	 */
	public static enum DisplayType {
		BOTH, LIST, MAP;

		public boolean showOnMap() {
			return this == BOTH || this == MAP;
		}

		public boolean showOnList() {
			return this == BOTH || this == LIST;
		}

	}

	private int mId;
	private String mUniqueName;
	private String mTitle;
	private String mImage;
	private Uri mImageUri;
	private int mParentId;
	private boolean mIsPOI;
	private boolean mShowOnTop;
	private DisplayType mDisplayType;

	/**
	 * id, image and title are read with getters that throw JSONException when the key is absent.
	 * unique_name falls back to the id as text.
	 */
	public MarkerCategory(final String locale, final JSONObject data) throws JSONException {
		mId = data.getInt("id");
		mUniqueName = data.optString("unique_name", String.valueOf(mId));
		mImage = data.getString("image");
		// A blank image name leaves mImageUri null, so getIconUri returns null.
		if (StringUtils.isNotBlank(mImage)) {
			this.mImageUri = Uri.fromFile(LfyResource.getMapResourceFor("category/" + mImage));
		}

		final JSONObject title = data.getJSONObject("title");
		// A title object with a single entry is used whatever its key. Otherwise the entry for the
		// locale is used, and failing that, whichever key the iterator yields first.
		if (title.length() == 1) {
			mTitle = title.getString(title.keys().next());
		} else if (title.has(locale)) {
			mTitle = title.getString(locale);
		} else {
			mTitle = title.getString(title.keys().next());
		}

		// A parent id of 0 marks a top-level category; getParent and isPOI branch on it.
		mParentId = data.has("parent") ? data.getInt("parent") : 0;

		// Only top-level categories can be show-on-top or POI; child categories always get false
		// here.
		mShowOnTop = mParentId == 0 && data.has("show_on_top") && data.getBoolean("show_on_top");

		mIsPOI = mParentId == 0 && data.has("is_poi") && data.getBoolean("is_poi");
		// valueOf is case-sensitive, so "map" or any unknown text prints the stack trace and falls
		// back to BOTH.
		final String displayType = data.optString("display_type", DisplayType.BOTH.name());
		try {
			mDisplayType = DisplayType.valueOf(displayType);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mDisplayType = DisplayType.BOTH;
		}
	}

	/**
	 * Returns the unique id mapping of the category object.
	 *
	 * @return The id of the marker category.
	 */
	@Override
	public int getId() {
		return this.mId;
	}

	public String getUniqueName() {
		return this.mUniqueName;
	}

	/**
	 * Returns the title of the marker category.
	 *
	 * @return The title as a string
	 */
	@Override
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Returns the parent category of this category.
	 *
	 * @return The parent MarkerCategory, or null for a top-level category.
	 */
	@Override
	public MarkerCategory getParent() {
		return this.mParentId == 0 ? null :
				((MarkerManager) LfyMaster.getInstance().getMarkerManager()).getCategory(this.mParentId);
	}

	@Override
	public Uri getIconUri() {
		return mImageUri;
	}

	@Override
	public boolean shouldShowOnTop() {
		return mShowOnTop;
	}

	public boolean isPOI() {
		// A child category takes its POI status from its parent, recursively, up to the top-level
		// category.
		return this.mParentId == 0 ? this.mIsPOI : this.getParent().isPOI();
	}

	public DisplayType getDisplayType() {
		return this.mDisplayType;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof MarkerCategory) {
			MarkerCategory cat = (MarkerCategory) o;
			result = mId == cat.mId;
		}
		return result;
	}

	@Override
	public int compareTo(final Object category) {
		// Any argument that is not a MarkerCategory compares as greater. Example: a show-on-top
		// "Zoo" against a plain "Art" returns -1, so "Zoo" sorts first.
		int result = 1;
		if (category instanceof MarkerCategory) {
			if (mShowOnTop == ((MarkerCategory) category).mShowOnTop) {
				result = StringUtil.compareIgnoreCase(mTitle, ((MarkerCategory) category).mTitle);
			} else if (!mShowOnTop) result = 1;
      		else
        		result = -1;
		}
		return result;
	}
}
