/*
 * Describes a sponsor built from either a plist dictionary or a JSON object. When no image path
 * was given, getImageUrl builds a server stream URL from LfyMaster's server path and app id plus
 * this sponsor's id.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Sponsor implements Serializable {

	private static final long serialVersionUID = 8048371761753113017L;

	private int mId;
	private String mTitle;
	private String mSubtitle;
	private String mDescription;
	private String mImageUrl;

	/**
	 * An empty image path is stored as null, here and in the JSON constructor.
	 */
	public Sponsor(PListDict data) {
		// Here id is read with no default, while the JSON constructor's optInt gives 0 when id is
		// absent.
		mId = data.getConfigurationInteger("id").getValue();
		mTitle = PListUtils.getConfigurationWithDefault(data, "title", null);
		mSubtitle = PListUtils.getConfigurationWithDefault(data, "subtitle", null);
		mImageUrl = PListUtils.getConfigurationWithDefault(data, "image_file_path", null);
		mImageUrl = StringUtils.isEmpty(mImageUrl) ? null : mImageUrl;
		mDescription = PListUtils.getConfigurationWithDefault(data, "description", null);
	}

	public Sponsor(JSONObject data) {
		mId = data.optInt("id");
		// Missing texts become "" on this path, but null on the plist path.
		mTitle = data.optString("title");
		mSubtitle = data.optString("subtitle");
		mImageUrl = StringUtils.defaultIfEmpty(data.optString("image_file_path"), null);
		mDescription = data.optString("description");
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getImageUrl() {
        final LfyMaster master = LfyMaster.getInstance();
		// Example: with server path S, app id A and id 7, a sponsor without an image yields
		// "S/store/resource/stream/A/sponsor/7/".
		return (null == mImageUrl)
                ? String.format("%s/store/resource/stream/%s/sponsor/%s/",
                    master.getServerPath(), master.getAppId(), mId)
                : mImageUrl;
	}

}
