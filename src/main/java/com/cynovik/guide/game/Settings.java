/*
 * Keeps app and game state in SharedPreferences through one eagerly created singleton. initManager
 * must supply an Application before any instance method runs, since each reads through mContext.
 * User fields, the invitation code, saved teams, coupon flags and instance teams share the GENERAL
 * file, and per-code team names and emails live in GAME_CACHE. Game progress uses one file per
 * instance, reached through static methods that take a Context. clearAllGameSettings wipes all
 * three but not the tag number kept in the default preferences.
 */
package com.cynovik.guide.game;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Team;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class Settings {
    private static final String PREF_GENERAL = "GENERAL";
    private static final String PREF_KEY_USER_ID = "USER_ID";
    private static final String PREF_KEY_METADATA = "METADATA";
    private static final String PREF_KEY_LAST_GAME_CODE = "GAMECODE";
    private static final String PREF_KEY_USERNAME = "USERNAME";
    private static final String PREF_KEY_NICKNAME = "NICKNAME";
    private static final String PREF_KEY_EMAIL = "EMAIL";
    private static final String PREF_GAME_TEAM = "GAME_OFFLINE_TEAM_";
    private static final String PREF_GAME_INSTANCE_TEAM = "GAME_INSTANCE_TEAM_";
    private static final String PREF_GAME_PROCESS = "GAME_PROCESS_%s";

    private static final String PREF_GAME_CACHE = "GAME_CACHE";

    private static final String PREF_GAME_SHOW_NEW_MESSAGE = "GAME_SHOW_NEW_MESSAGE";

    /**
     * Set once; later initManager calls keep the first application.
     */
    private Application mContext;

    private static Settings sInstance;

    static {
        // Created at class load, so getInstance never returns null, but the instance is unusable
        // until initManager is called.
        sInstance = new Settings();
    }

    public static Settings getInstance() {
        return sInstance;
    }

    private Settings() {
    }

    public void initManager(Application context) {
        if (mContext == null) {
            mContext = context;
        }
    }

    public void clearAllGameSettings(Context context) {
        // Progress files are separate files that clearing GENERAL and GAME_CACHE would not reach,
        // so the catalog is walked first.
        clearAllGameProcess(context);
        getGeneralPref().edit().clear().apply();
        getGameCachePref().edit().clear().apply();
    }

    private SharedPreferences getGeneralPref() {
        return mContext.getSharedPreferences(PREF_GENERAL, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getUserId() {
        // Null when never set, unlike the string getters below, which default to an empty string.
        return getGeneralPref().getString(PREF_KEY_USER_ID, null);
    }
    public void setUserId(String userId) {
        getGeneralPref().edit().putString(PREF_KEY_USER_ID, userId).apply();
    }

    @NotNull
    public String getNickName() {
        return getGeneralPref().getString(PREF_KEY_NICKNAME, "");
    }

    public int getTag() {
        // Stored in the default preferences rather than GENERAL, so clearAllGameSettings leaves
        // it; 0 when unset.
        return  PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getInt("UWB_TAG_NUMBER", 0);
    }

    public void setTag(int tag) {
        PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit().putInt("UWB_TAG_NUMBER", tag).apply();
    }

    @NotNull
    public String getEmail() {
        return getGeneralPref().getString(PREF_KEY_EMAIL, "");
    }

    @NotNull
    public String getMetadata() {
        return getGeneralPref().getString(PREF_KEY_METADATA, "");
    }

    public void setNickName(String nickName) {
        getGeneralPref().edit().putString(PREF_KEY_NICKNAME, nickName).apply();
    }

    public void setEmail(String email) {
        getGeneralPref().edit().putString(PREF_KEY_EMAIL, email).apply();
    }

    public void setMetadata(String metadata) {
        getGeneralPref().edit().putString(PREF_KEY_METADATA, metadata).apply();
    }

    public void saveInvitationCode(String invitationCode) {
        getGeneralPref().edit().putString(PREF_KEY_LAST_GAME_CODE, invitationCode).apply();
    }

    @NotNull
    public String getInvitationCode() {
        return getGeneralPref().getString(PREF_KEY_LAST_GAME_CODE, "");
    }

    private SharedPreferences getGameCachePref() {
        return mContext.getSharedPreferences(PREF_GAME_CACHE, Context.MODE_PRIVATE);
    }

    public String getTeamNameForCode(String code) {
        // Keyed per code, so entries for many game codes coexist in GAME_CACHE; null when unset.
        return getGameCachePref().getString("team_name_" + code, null);
    }

    public String getTeamEmailForCode(String code) {
        return getGameCachePref().getString("email_" + code, null);
    }

    public void setTeamNameForCode(String code, String teamName) {
        // Also overwrites the global nickname, so the last team name set becomes the default
        // nickname.
        setNickName(teamName);
        getGameCachePref().edit().putString("team_name_" + code, teamName).apply();
    }

    public void setTeamEmailForCode(String code, String email) {
        // A blank email is still stored for the code but does not replace the global email.
        if (StringUtils.isNotBlank(email)) {
            setEmail(email);
        }
        getGameCachePref().edit().putString("email_" + code, email).apply();
    }

    public void clearTeamNameForGame(String code) {
        getGameCachePref().edit().remove("team_name_" + code).apply();
    }

    public void clearEmailForGame(String code) {
        getGameCachePref().edit().remove("email_" + code).apply();
    }

    public boolean showNewMessage() {
        // True until setShowNewMessage stores a value.
        return getGeneralPref().getBoolean(PREF_GAME_SHOW_NEW_MESSAGE, true);
    }

    public void setShowNewMessage(boolean show) {
        getGeneralPref().edit().putBoolean(PREF_GAME_SHOW_NEW_MESSAGE, show).apply();
    }

    /*
     * GameProcessSettings section
     */
    //region GameProcessSettings
    public static SharedPreferences getGameProcessPref(Context context, String id) {
        // One file per id, named by putting the id into GAME_PROCESS_%s; for example, id 42 gives
        // GAME_PROCESS_42.
        return context.getSharedPreferences(String.format(PREF_GAME_PROCESS, id), Context.MODE_PRIVATE);
    }

    public static void clearGameProcess(Context context, String id) {
        SharedPreferences.Editor editor = getGameProcessPref(context, id).edit();
        editor.clear();
        editor.apply();
    }

    public static void clearGameProcess(Context context, LfyCatalogItem game) {
        // Only items with game info and a positive instance id have a progress file to clear.
        if (game.getGameInfo() != null && game.getGameInfo().gameInstanceId > 0) {
            clearGameProcess(context, String.valueOf(game.getGameInfo().gameInstanceId));
        }
    }

    public static void clearAllGameProcess(Context context) {
        // Reaches only games now in the catalog; progress files for ids no longer listed stay.
        for (LfyCatalogItem item : LfyMaster.getInstance().getCatalogManager().getCatalogItems()) {
            if (item.isGame()) {
                clearGameProcess(context, item);
            }
        }
    }
    //endregion

    /*
     * GameTeamSettings section
     */
    //region GameTeamSettings
    public void saveGameTeam(String gameId, Team team) {
        // If Team cannot be serialized, the IOException is printed and any earlier saved value
        // stays unchanged.
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream);
            oos.writeObject(team);
            oos.close();
            // Base64 turns the serialized bytes into text a string preference can hold;
            // restoreGameTeam reverses both steps.
            getGeneralPref().edit().putString(PREF_GAME_TEAM + gameId, Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearGameTeam(String gameId) {
        getGeneralPref().edit().remove(PREF_GAME_TEAM + gameId).apply();
    }

    public Team restoreGameTeam(String gameId) {
        String savedTeamBase64 = getGeneralPref().getString(PREF_GAME_TEAM + gameId, null);
        if (savedTeamBase64 == null) {
            return null;
        }
        byte[] oldTeamData = Base64.decode(savedTeamBase64, Base64.DEFAULT);
        ObjectInputStream objectInputStream = null;
        Team team = null;
        try {
            objectInputStream = new ObjectInputStream(new ByteArrayInputStream(oldTeamData));
            // Returns null when the bytes cannot be read back as a Team, such as after an
            // incompatible class change.
            team = (Team) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(objectInputStream);
        }
        return team;
    }

    public void setCouponSaved(String couponId) {
        // Shares GENERAL with the user fields, so clearAllGameSettings also forgets saved coupons
        // and the save prompt returns.
        getGeneralPref().edit().putBoolean("coupon_" + couponId, true).apply();
    }

    public boolean isCouponSaved(String couponId) {
        return getGeneralPref().getBoolean("coupon_" + couponId, false);
    }

    /**
     * A player's team record for one game instance, stored by saveGameInstanceTeam as one
     * comma-joined string.
     */
    public static final class GameInstanceTeam {
        public final String teamId;
        public final String playerId;
        public final boolean isOrganizer;
        public final boolean playingSolo;

        public GameInstanceTeam(String teamId, String playerId, boolean organizer, boolean playingSolo) {
            this.teamId = teamId;
            this.playerId = playerId;
            isOrganizer = organizer;
            this.playingSolo = playingSolo;
        }
    }

    public void saveGameInstanceTeam(String instanceId, GameInstanceTeam team) {
        // Fields are joined in a fixed order. For example, team t1 and player p9, as organizer and
        // not solo, give "t1,p9,true,false".
        getGeneralPref().edit().putString(PREF_GAME_INSTANCE_TEAM + instanceId, team.teamId + "," + team.playerId + "," + team.isOrganizer + "," + team.playingSolo).apply();
    }

    public GameInstanceTeam getGameInstanceTeam(String instanceId) {
        String value = getGeneralPref().getString(PREF_GAME_INSTANCE_TEAM + instanceId, null);
        if (value == null) {
            return null;
        }
        String[] split = value.split(",");
        // Reads the fields back in the same order; any flag text other than an exact "true" reads
        // as false.
        return new GameInstanceTeam(split[0], split[1], StringUtils.equals("true", split[2]), StringUtils.equals("true", split[3]));
    }

}
