package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.cynovik.sdk.core.LfyMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The program's start: the app from its launcher intent (resolved through the manifest), against
 * the content-server stand-in, with time passing until the main screen shows its menus. Each
 * screen reached is saved to target/start/ as a PNG, with the texts it shows beside it.
 * {@code mvn -B test -Dtest=AppStartTest} runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    private final File mOut = new File("target/start");
    private int mScreens;

    @Test
    public void launcherLeadsThroughTheSplashToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(SplashActivity.class, activity.getClass());
        for (int i = 0; i < 300 && !(activity instanceof com.cynovik.guide.friend.MainActivity); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                save(activity);
                activity = start(next);
            }
        }
        assertEquals(com.cynovik.guide.friend.MainActivity.class, activity.getClass());
        // the splash copied the intro movie that the intro pane plays
        assertTrue(new File(app.getFilesDir(), "intro_movie.mp4").length() > 0);
        TestGuideApp.waitFor(() -> LfyMaster.getInstance().getCatalogManager().isInitialized());
        // Fresco fades each image in from the first time it is drawn: one draw, then time for the fade.
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(save(activity).length() > 0);
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Saves the screen as a PNG and the texts it shows; returns the texts. */
    private String save(Activity activity) throws Exception {
        mOut.mkdirs();
        String name = String.format("%02d-%s", ++mScreens, activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(mOut, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        try (PrintWriter out = new PrintWriter(new File(mOut, name + ".txt"), StandardCharsets.UTF_8.name())) {
            out.print(texts);
        }
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
