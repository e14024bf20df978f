/*
 * Drives the main screens under Robolectric on a 360x640dp phone profile, with two tests switching
 * to a landscape tablet profile, and asserts on the intents, fragments, dialogs and views that
 * each tap produces. Most tests first call ready(), which runs only the catalogue, marker and
 * announcement updates not yet done, so content an earlier test left in the SDK singleton is
 * reused. Taps go through tile() for the friend screen's tiles, matched by the English title of
 * their MenuItem tag, and through clickRow() for the generic menu list. After each tap the main
 * looper is idled so posted work runs before the next started activity or latest dialog is read.
 * find() and texts() walk the view tree for the assertions.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.fragment.BrandIntroFrag;
import com.cynovik.guide.fragment.ConfirmExitDialog;
import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.fragments.NotificationMenuFrag;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.museum.BlogActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MenuItem;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** The main screens: the friend tile screen the launcher opens, the generic menu list, deep links, language and blog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /** Each tile of the catalogue's menu on friend/MainActivity, tapped as the user does. */
    @Test
    public void friendTilesOpenWhatTheirMenuSays() {
        // Clearing the cached guides and the user id gives a logged-out state with nothing
        // downloaded, which is why Delete content at the end shows the "no content downloaded"
        // dialog.
        ready();
        LfyMaster.getInstance().getDownloadManager().removeAllCachedGuides();
        Settings.getInstance().setUserId(null);
        FragmentActivity main = friend();

        // Each tap() pops exactly one started intent, so every assertion reads the intent of its
        // own tile; a tile that starts nothing fails inside tap() with the tile's title as the
        // message.
        assertEquals(MapActivity.class.getName(), tap(main, "Map").getComponent().getClassName());
        Intent guides = tap(main, "Guides");
        assertEquals(IconListActivity.class.getName(), guides.getComponent().getClassName());
        assertEquals(PersonalActivities.class.getName(), guides.getStringExtra("extra_frag_class"));
        assertEquals(ServicesList.class.getName(), tap(main, "Services").getStringExtra("extra_frag_class"));
        assertTrue(tap(main, "News").getStringExtra("WebViewActivity_url").endsWith("/blogs_1/en.html"));
        assertEquals("https://www.example.org/", tap(main, "Website").getStringExtra("WebViewActivity_url"));
        assertEquals("market://details?id=com.cynovik.guide.friend", tap(main, "Rate the app").getDataString());
        // The expected leaderboard address is built from the test server URL, then the app id
        // sample_app and the locale en.
        assertTrue(tap(main, "Scoreboard").getStringExtra("WebViewActivity_url")
                .startsWith(TestGuideApp.server().url() + "/index.html#/leaderboard/sample_app/en"));
        assertEquals(LoginActivity.class.getName(), tap(main, "Log out").getComponent().getClassName());
        // the app's own link cynovik://scoreboard
        assertTrue(tap(main, "Leaderboard").getStringExtra("WebViewActivity_url").contains("/index.html#/leaderboard/sample_app/en"));

        // Redeem code and Delete content start no activity, so they are clicked directly and
        // checked through the fragment manager and the latest dialog.
        tile(main, "Redeem code").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("redeem_dialog") instanceof RedeemFragment);

        tile(main, "Delete content").performClick();
        ShadowLooper.idleMainLooper();
        // texts() gathers every TextView text in the dialog window, so the title match does not
        // depend on any view id.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.dialog_title_no_content_downloaded)));
    }

    /** Log in on LoginActivity, log out from the tile; delete the downloaded content from its tile. */
    @Test
    public void loginLogoutAndDeleteContent() {
        ready();
        Settings.getInstance().setUserId(null);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText("Anna");
        ((EditText) login.findViewById(R.id.login_email)).setText("anna@example.org");
        login.findViewById(R.id.btn_login).performClick();
        // The login completes asynchronously, so the test waits until the activity is finishing
        // before it reads the stored user.
        TestGuideApp.waitFor(login::isFinishing);
        assertFalse(Settings.getInstance().getUserId().isEmpty());
        assertEquals("Anna", Settings.getInstance().getNickName());

        FragmentActivity main = friend();
        tile(main, "Log out").performClick();
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Settings.getInstance().getUserId());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        LfyMaster.LfyDownloadManager downloads = LfyMaster.getInstance().getDownloadManager();
        // With a guide now in the cache, the same tile offers a deletion, and its positive button
        // empties the cache.
        TestGuideApp.downloadedGuide("101");
        tile(main, "Delete content").performClick();
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(downloads.hasCachedAnyGuide());
    }

    /**
     * The generic main screen on a phone: the intro's preview above the MENU_CLASS list, whose rows show and open
     * what the friend tiles open; the intro's play button plays the copied movie.
     */
    @Test
    public void genericMainScreenMenuList() {
        ready();
        LfyMaster.getInstance().getDownloadManager().removeAllCachedGuides();
        Settings.getInstance().setUserId(null);
        // Builds the generic MainActivity rather than the friend one, so the menu comes as a
        // ListView under the brand intro.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment menus = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_MENUS);
        assertTrue(menus instanceof NotificationMenuFrag);
        Fragment intro = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_BRAND_INTRO);
        assertTrue(intro instanceof BrandIntroFrag);
        ListView list = main.findViewById(R.id.menu_list);
        // A positive height shows that the list was laid out and not only filled with rows.
        assertTrue(list.getHeight() > 0 && list.getChildCount() > 0);

        VideoView video = find(intro.getView(), VideoView.class::isInstance);
        // The play button has no id to look it up by, so it is found as the ImageView whose
        // drawable was created from btn_play_movie.
        View play = find(intro.getView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.btn_play_movie);
        play.performClick();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The video must play the intro_movie.mp4 file from the app's files directory, given as a
        // file URI.
        assertEquals(Uri.fromFile(new File(main.getFilesDir(), "intro_movie.mp4")).toString(), shadowOf(video).getVideoURIString());

        clickRow(main, "Map");
        assertEquals(MapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickRow(main, "Rate the app");
        assertEquals("market://details?id=com.cynovik.guide.friend", shadowOf(main).getNextStartedActivity().getDataString());
        clickRow(main, "Scoreboard");
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("WebViewActivity_url").contains("/index.html#/leaderboard/sample_app/en"));
        clickRow(main, "Leaderboard");
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("WebViewActivity_url").contains("/index.html#/leaderboard/sample_app/en"));
        clickRow(main, "Log out");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No intent is read here: with nothing cached, Delete content only opens the "no content
        // downloaded" dialog.
        clickRow(main, "Delete content");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.dialog_title_no_content_downloaded)));
    }

    /** A menu link in a scheme that no app on the phone opens is ignored rather than ending the app. */
    @Test
    public void linkNoAppOpensIsIgnored() {
        ready();
        FragmentActivity main = friend();
        // With activity checking on, Robolectric makes startActivity throw when no activity
        // resolves the intent; handleUrl still returns true, so the failure did not escape it.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(com.cynovik.guide.util.MenuUrlUtil.INSTANCE.handleUrl(main, "spotify:playlist:harbour"));
    }

    /** A tablet in landscape: two panes, the blog beside the menu, and the map opens in the right pane. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land-mdpi")
    public void tabletTwoPanes() {
        ready();
        // The sw600dp qualifier has to make the app see a tablet before the activity is built, or
        // the single-pane layout would be used.
        assertTrue(GuideApp.sIsTablet);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isDualPanel());
        Fragment announcement = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_ANNOUNCEMENT);
        // The blog sits in the announcement fragment's own child fragment manager, under the tag
        // "blog".
        assertNotNull(announcement.getChildFragmentManager().findFragmentByTag("blog"));
        clickRow(main, "Map");
        ShadowLooper.idleMainLooper();
        // In dual-pane mode the Map row puts a GuideMapFrag into the right panel instead of
        // starting MapActivity, and the panel title shows the map string.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.right_panel) instanceof GuideMapFrag);
        assertEquals(main.getString(R.string.map), ((TextView) main.findViewById(R.id.menu_title)).getText().toString());
    }

    /** The tablet's main screen recreated (as a new language does) shows the intro and the blog beside the menu once each. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land-mdpi")
    public void tabletRecreatedShowsIntroAndBlogOnce() {
        ready();
        // recreate() destroys the activity and builds a new one from its saved state; fragments
        // added again on top of the restored ones would push the container past two children.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        ShadowLooper.idleMainLooper();
        Fragment announcement = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_ANNOUNCEMENT);
        // The two children are the intro and the blog.
        assertEquals(2, ((ViewGroup) announcement.getView().findViewById(R.id.fragment_container)).getChildCount());
    }

    /** The exit question, shown with no title of its own, asks the default one; Yes ends the screen. */
    @Test
    public void exitQuestionAsksTheDefaultTitle() {
        ready();
        FragmentActivity main = friend();
        // Shown without arguments, the dialog has no title of its own and falls back to
        // exit_confirm.
        new ConfirmExitDialog().show(main.getSupportFragmentManager(), "exit");
        ShadowLooper.idleMainLooper();
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_confirm), question.getTitleView().getText().toString());
        question.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    /** A Branch link the splash stored: a guide id opens the guide, an invitation code is redeemed. */
    @Test
    public void branchLinkOpensGuideOrRedeemsCode() {
        ready();
        // The id is set before friend() builds the screen, because the screen acts on it during
        // setup and then clears it so it fires only once.
        GuideApp.sBranchOpenGuideId = "101";
        FragmentActivity main = friend();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("com.cynovik.guide.id"));
        assertNull(GuideApp.sBranchOpenGuideId);

        GuideApp.sBranchInvitation = "4711";
        ActivityController<com.cynovik.guide.friend.MainActivity> again =
                Robolectric.buildActivity(com.cynovik.guide.friend.MainActivity.class).setup();
        // The invitation is redeemed asynchronously; peekNextStartedActivity leaves the intent
        // queued so the next line can still take it.
        TestGuideApp.waitFor(() -> shadowOf(again.get()).peekNextStartedActivity() != null);
        // Redeeming invitation 4711 opens guide 102, which differs from the directly linked guide
        // 101.
        assertEquals("102", shadowOf(again.get()).getNextStartedActivity().getStringExtra("com.cynovik.guide.id"));
        assertNull(GuideApp.sBranchInvitation);
    }

    /** The brand intro's language button switches the app to the other language and recreates the screen in it. */
    @Test
    public void languageButtonRecreatesInTheNewLocale() {
        ready();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        try {
            TextView button = controller.get().findViewById(R.id.menu_language);
            // While the app is in English, the button offers the other language by its own name.
            assertEquals("Deutsch", button.getText().toString());
            button.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("de", LfyMaster.getInstance().getDefaultLocale());
            assertEquals("de", GuideApp.localeManager.getLocale());
            // After the recreation, controller.get() returns the new activity instance, not the
            // one that was clicked.
            MainActivity recreated = controller.get();
            assertEquals(Locale.GERMAN.getLanguage(), recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
            // "Karte" shows that the visible strings were loaded in German.
            assertTrue(texts(recreated.getWindow().getDecorView()).contains("Karte"));
        } finally {
            // Restores English even when an assertion fails, so later tests that use the same SDK
            // singleton start in English.
            LfyMaster.getInstance().setDefaultLocale("en");
        }
    }

    /** The blog is fetched anew through BlogManager and shown by BlogActivity. */
    @Test
    public void blogUpdateAndDisplay() throws Exception {
        ready();
        // Removing the stored revision and the blogs_1 directory makes the blog unavailable, which
        // the next assertion confirms before the update.
        android.preference.PreferenceManager.getDefaultSharedPreferences(TestGuideApp.sdkContext()).edit().remove("blog_revision_1").commit();
        org.apache.commons.io.FileUtils.deleteDirectory(new File(TestGuideApp.sdkContext().getExternalFilesDir(null), "blogs_1"));
        assertFalse(BlogManager.getInstance().isBlogAvailable());
        // BlogManager.checkUpdate starts the fetch, and its completion is observed on the
        // announcement manager's update stream.
        update(LfyMaster.getInstance().getAnnouncementManager().observeUpdates(), BlogManager.getInstance()::checkUpdate);
        assertTrue(BlogManager.getInstance().isBlogAvailable());

        FragmentActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = find(blog.getWindow().getDecorView(), WebView.class::isInstance);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/blogs_1/en.html"));
    }

    /** WebViewActivity with a URL (a PDF goes through the viewer) and with HTML data. */
    @Test
    public void webPagesByUrlAndByData() {
        Activity pdf = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createWithTitleAndUrl(
                TestGuideApp.sdkContext(), "Plan", "https://www.example.org/plan.pdf", true, false)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Plan", pdf.getTitle().toString());
        assertEquals("https://drive.google.com/viewer?embedded=true&url=https%3A%2F%2Fwww.example.org%2Fplan.pdf",
                shadowOf((WebView) find(pdf.getWindow().getDecorView(), WebView.class::isInstance)).getLastLoadedUrl());

        ActivityController<WebViewActivity> data = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createWithTitleAndData(
                TestGuideApp.sdkContext(), "Note", "<p>Hello</p>", false, true)).setup();
        ShadowLooper.idleMainLooper();
        WebView web = find(data.get().getWindow().getDecorView(), WebView.class::isInstance);
        // HTML passed as data goes through loadDataWithBaseURL, so the last URL load is not the
        // one to check.
        assertEquals("<p>Hello</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // turned, the screen still holds one page
        data.recreate();
        ShadowLooper.idleMainLooper();
        // After the rebuild the container holds exactly one child; a page fragment added again on
        // top of the restored one would make two.
        assertEquals(1, ((ViewGroup) data.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    // ---- helpers ----

    /** Catalogue, markers and the blog as the main screens find them after the start. */
    static void ready() {
        LfyMaster master = LfyMaster.getInstance();
        LfyMaster.LfyCatalogManager catalog = master.getCatalogManager();
        // Each update runs only if it has not happened yet, so the network cost falls on the first
        // test that needs it.
        if (!catalog.isInitialized()) {
            update(catalog.observeUpdates(), catalog::checkUpdate);
        }
        // Markers are fetched again when the manager is initialised but holds no marker list.
        if (!master.getMarkerManager().isInitialized() || master.getMarkerManager().getMapMarkers() == null) {
            update(master.getMarkerManager().observeUpdates(), master.getMarkerManager()::checkUpdate);
        }
        // Blog availability is read from BlogManager, but the fetch is started on the announcement
        // manager.
        if (!BlogManager.getInstance().isBlogAvailable()) {
            update(master.getAnnouncementManager().observeUpdates(), master.getAnnouncementManager()::checkUpdate);
        }
    }

    /**
     * Subscribes first so that the emission caused by check cannot be missed, runs check, waits
     * for any one emission whatever its value, then disposes so that subscriptions do not pile up
     * across calls.
     */
    static void update(Observable<?> updates, Runnable check) {
        List<Object> seen = new ArrayList<>();
        Disposable d = updates.subscribe(seen::add);
        check.run();
        TestGuideApp.waitFor(() -> !seen.isEmpty());
        d.dispose();
    }

    static FragmentActivity friend() {
        FragmentActivity main = Robolectric.buildActivity(com.cynovik.guide.friend.MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Matches the view whose tag is a MenuItem with the given English title; it returns null when
     * no tile matches, so a click on the result then throws a NullPointerException.
     */
    static View tile(Activity main, String title) {
        return find(main.getWindow().getDecorView(), v -> v.getTag() instanceof MenuItem
                && title.equals(((MenuItem) v.getTag()).getTitle("en")));
    }

    private static Intent tap(Activity main, String title) {
        tile(main, title).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Uses the title as the failure message, so it names the tile that started nothing.
        assertNotNull(title, next);
        return next;
    }

    /** Taps a row of the menu list as the ListView does. */
    static void clickRow(FragmentActivity main, String title) {
        ListView list = main.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh through the adapter with no view to reuse, so rows outside
            // the visible part of the list are found as well.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                // performItemClick passes the position and the adapter's id, as a real tap does,
                // so the list's item click listener receives the same arguments.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Running out of rows means no row carries the title, which fails the test under that
        // name.
        throw new AssertionError("no row " + title);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // The predicate always returns false, so find() visits every view; TextViews add their
        // text in tree order, for example "Map" then "Guides" gives "Map\nGuides\n".
        find(view, v -> {
            if (v instanceof TextView) {
                out.append(((TextView) v).getText()).append('\n');
            }
            return false;
        });
        return out.toString();
    }
}
