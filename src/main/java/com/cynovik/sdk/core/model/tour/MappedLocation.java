/*
 * Builds a tour location from one plist dict and exposes it as Content. fromPList picks the
 * subclass from the type key. The subclass tells the shared constructor which keys hold its title,
 * subtitle and audio, so hints and stops share all other parsing. Every field is final and set
 * once, and file paths are resolved against the guide's folder while parsing, not on access.
 */
package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;

/**
 * A point of an audio tour on the map, read from a dict of the tour plist: id, point ("lat,lon"),
 * activation_radius (metres), title, subtitle, image, audio_url, index_page, auto_play_audio and
 * auto_popup_content, and qr_code (the text of the QR code that activates it). Files are relative to the guide folder. type "hint" makes a WayHints, any
 * other a WayPoint.
 */
public abstract class MappedLocation implements Content {
    private static final String TYPE_HINT = "hint";

    private final String mLocalId;
    private final Coordinate mPosition;
    private final float mActivationRadius;
    private final String mTitle;
    private final String mSubtitle;
    private final File mImage;
    private final File mAudio;
    private final File mPage;
    private final boolean mAutoPlayAudio;
    private final boolean mAutoPopupContent;
    private final String mQrCode;

    /**
     * The keys for title, subtitle and audio are given by the subclass.
     */
    protected MappedLocation(PListDict data, String guideId, String locale, String titleKey, String subtitleKey, String audioKey) {
        // A hint passes clue_title, clue_subtitle and clue_audio as the three keys, while a stop
        // passes title, subtitle and audio_url.
        mLocalId = PListUtils.getStringOrNull(data, Constants.PLIST_KEY_ID);
        mPosition = new Coordinate(data.getConfiguration(Constants.PLIST_KEY_POINT).getValue());
        // A missing radius parses as "0". A value that is not a number makes Float.parseFloat
        // throw NumberFormatException.
        mActivationRadius = Float.parseFloat(PListUtils.getConfigurationWithDefault(data, Constants.PLIST_KEY_ACTIVATION_RADIUS, "0"));
        mTitle = PListUtils.getStringOrNull(data, titleKey);
        mSubtitle = PListUtils.getStringOrNull(data, subtitleKey);
        // Each relative name is resolved with the same guide id and locale as the tour it belongs
        // to.
        mImage = LfyResource.getGuideFiles(guideId, locale, PListUtils.getStringOrNull(data, Constants.PLIST_KEY_IMAGE));
        mAudio = LfyResource.getGuideFiles(guideId, locale, PListUtils.getStringOrNull(data, audioKey));
        mPage = LfyResource.getGuideFiles(guideId, locale, PListUtils.getStringOrNull(data, Constants.PLIST_KEY_INDEX_PAGE));
        // Audio plays unless the dict says false, while the popup default comes from the shared
        // LfyMaster setting.
        mAutoPlayAudio = PListUtils.getBooleanWithDefault(data, Constants.NAME_AUTO_PLAY_AUDIO, true);
        mAutoPopupContent = PListUtils.getBooleanWithDefault(data, Constants.NAME_AUTO_POPUP_CONTENT,
                LfyMaster.getInstance().defaultAutoPopupWaypoint());
        mQrCode = PListUtils.getStringOrNull(data, "qr_code");
    }

    public static MappedLocation fromPList(PListDict data, String guideId, String locale) {
        // An exact, case-sensitive match: "hint" makes a WayHints, while "Hint", any other type or
        // no type at all makes a WayPoint.
        return TYPE_HINT.equals(PListUtils.getStringOrNull(data, Constants.PLIST_KEY_TYPE))
                ? new WayHints(data, guideId, locale)
                : new WayPoint(data, guideId, locale);
    }

    public String getLocalId() {
        return mLocalId;
    }

    public String getQrCode() {
        return mQrCode;
    }

    public Coordinate getPosition() {
        return mPosition;
    }

    public float getActivationRadius() {
        return mActivationRadius;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Returns the same File as getImageFile, and the audio and page getters below pair up the same
     * way.
     */
    public File getLocalImageUrl() {
        return mImage;
    }

    public File getLocalAudioUrl() {
        return mAudio;
    }

    public File getLocalPageUrl() {
        return mPage;
    }

    @Override
    public File getPageFile() {
        return mPage;
    }

    @Override
    public File getImageFile() {
        return mImage;
    }

    @Override
    public File getAudioFile() {
        return mAudio;
    }

    @Override
    public boolean autoPlayAudio() {
        return mAutoPlayAudio;
    }

    @Override
    public boolean autoPopupContent() {
        return mAutoPopupContent;
    }
}
