package com.cynovik.sdk.core.model;

import java.io.File;

/**
 * Defines parsed content, so each implementation just needs to implement
 * the getters
 *
 */
public interface Content {

    /**
     * Get content's title
     *
     * @return
     */
    String getTitle();

    /**
     * Get content's subtitle
     *
     * @return
     */
    String getSubtitle();

    /**
     * Get content's index page
     *
     * @return
     */
    File getPageFile();

    /**
     * Get content's image
     *
     * @return
     */
    File getImageFile();

    /**
     * Get content's audio
     *
     * @return
     */
    File getAudioFile();

    /**
     * Auto play audio file or not
     *
     * @return
     */
    boolean autoPlayAudio();

    /**
     * Auto popup content page or not
     *
     * @return
     */
    boolean autoPopupContent();
}
