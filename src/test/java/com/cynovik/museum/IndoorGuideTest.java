package com.cynovik.museum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.TestGuideApp;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The indoor guide 104 of the stand-in content, started as GuideDetailCallback starts it. */
@RunWith(RobolectricTestRunner.class)
public class IndoorGuideTest {
    private LfyCatalogItem guide;
    private LfyCatalogItem.LocaleResource en;

    @Before
    public void downloadGuide() {
        LfyMaster.LfyCatalogManager catalog = LfyMaster.getInstance().getCatalogManager();
        if (catalog.findGuideById("104") == null) {
            catalog.checkUpdate();
            TestGuideApp.waitFor(() -> catalog.findGuideById("104") != null);
        }
        guide = catalog.findGuideById("104");
        en = guide.getLocale("en");
        if (!LfyMaster.getInstance().getDownloadManager().isDownloadedItem(guide, en)) {
            List<LfyMaster.DownloadEvent> events = new ArrayList<>();
            LfyMaster.getInstance().getDownloadManager().downloadItem(guide, en, "paypal_cynovik_live", null).subscribe(events::add);
            TestGuideApp.waitFor(() -> !events.isEmpty() && events.get(events.size() - 1) instanceof LfyMaster.DownloadEventFinish);
        }
        // the player of a phone knows the guide's audio
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("intro.wav").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Floor shown, a tapped region's title and audio in the player bar; tapped again its page opens full screen. */
    @Test
    public void floorsRegionsAndContentPlayer() {
        IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
        assertEquals("Ground floor", text(activity.findViewById(R.id.floor_title)));

        FloorMapView map = floorMap(activity);
        tap(map, 0.25, 0.5);
        IndoorContentFrag content = (IndoorContentFrag) activity.getSupportFragmentManager().findFragmentById(R.id.content_frag);
        assertEquals("Entrance hall", text(content.getView().findViewById(R.id.content_title)));
        assertEquals(file("intro.wav").getAbsolutePath(), IndoorGuideActivity.getPlayer(content).getCurrentMedia());
        assertTrue(IndoorGuideActivity.getPlayer(content).canPause());

        tap(map, 0.25, 0.5);
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndoorContentActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(0, full.getIntExtra("content_index", -1));
        IndoorContentActivity page = Robolectric.buildActivity(IndoorContentActivity.class, full).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Entrance hall", page.getTitle().toString());
        WebView web = (WebView) currentPage(page.getSupportFragmentManager().findFragmentByTag("frag_content")).getView();
        assertEquals("file:///" + file("r11.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
    }

    static IndoorGuideActivity start(Intent intent) {
        IndoorGuideActivity activity = Robolectric.buildActivity(IndoorGuideActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static File file(String name) {
        return LfyResource.getGuideFiles("104", "en", name);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static FloorMapView floorMap(IndoorGuideActivity activity) {
        ViewGroup plan = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.floor_plan_container)).getChildAt(0);
        return (FloorMapView) plan.getChildAt(0);
    }

    /** A tap at plan point x, y: the 2:1 plan fills the view's width, centred vertically. */
    static void tap(View map, double x, double y) {
        float vx = (float) (x * map.getWidth());
        float vy = (float) (map.getHeight() / 2.0 + (y - 0.5) * map.getWidth() / 2.0);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, vx, vy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The page the content pager shows. */
    static Fragment currentPage(Fragment contentFrag) {
        android.support.v4.view.ViewPager pager = contentFrag.getView().findViewById(R.id.content_pager);
        for (Fragment page : contentFrag.getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint() && page.getView() != null) {
                return page;
            }
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }
}
