/*
 * Checks under Robolectric that the app start leaves the SDK singleton pointed at the test server
 * with the sample_app id, and that a catalogue update fetched from that server fills the
 * catalogue.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovik.guide.managers.FcmManager;
import com.cynovik.sdk.core.LfyMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideAppTest {

    @Test
    public void startInitialisesTheSdkAgainstTheConfiguredServer() {
        LfyMaster master = LfyMaster.getInstance();
        assertEquals("sample_app", master.getAppId());
        assertEquals(TestGuideApp.server().url(), master.getServerPath());
        assertEquals(TestGuideApp.server().url(), FcmManager.NOTIFICATION_SERVER);

        LfyMaster.LfyCatalogManager catalog = master.getCatalogManager();
        java.util.concurrent.atomic.AtomicBoolean updated = new java.util.concurrent.atomic.AtomicBoolean();
        // Subscribing before checkUpdate runs lets the flag catch the update that this call
        // triggers.
        catalog.observeUpdates().subscribe(c -> updated.set(true));
        catalog.checkUpdate();
        TestGuideApp.waitFor(updated::get);
        assertTrue(catalog.isInitialized());
        assertTrue(catalog.getCatalogItems().size() > 0);
    }
}
