package com.cynovik.guide.manager;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's game bookkeeping on top of the SDK catalogue: which indoor games were started, or
 * found locked, since the app started.
 */
public class CatalogManager {
    private static final CatalogManager sInstance = new CatalogManager();
    private final Set<String> mStartedOrLocked = new HashSet<>();

    public static CatalogManager getInstance() {
        return sInstance;
    }

    private CatalogManager() {
    }

    public boolean isCatalogInitialized() {
        return LfyMaster.getInstance().getCatalogManager().isInitialized();
    }

    public synchronized void clearGameInvitations() {
        mStartedOrLocked.clear();
    }

    public synchronized boolean shouldStartGame(LfyCatalogItem game) {
        return game.getGameInfo() == null && !mStartedOrLocked.contains(game.getId());
    }

    public synchronized void gameStartedOrLocked(LfyCatalogItem game) {
        mStartedOrLocked.add(game.getId());
    }
}
