package com.cynovik.sdk.core.model.game;

/**
 * A route a treasure belongs to, identified by its id.
 */
public class GameRoute {
	private final String mId;

	public GameRoute(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
