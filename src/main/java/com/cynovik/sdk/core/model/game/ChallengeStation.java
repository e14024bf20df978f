package com.cynovik.sdk.core.model.game;

/**
 * A place of a game that gives a score and may hold challenges: an outdoor treasure or an indoor
 * region.
 */
public interface ChallengeStation {
	String getId();

	String getTitle();

	int getScore();

	Challenge[] getChallenges();

	void setCompleted(boolean isCompleted);
}
