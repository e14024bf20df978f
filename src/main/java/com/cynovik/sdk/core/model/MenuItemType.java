package com.cynovik.sdk.core.model;

/**
 * What a main-menu entry opens; UNKNOWN for a menu_type this app does not know.
 */
public enum MenuItemType {
    BLOG, SERVICES, MAP, URL, REDEEM, RATE_APP, GUIDES, LOGOUT, DELETE_CONTENT, SCOREBOARD, UNKNOWN
}
