/*
 * Tests, under Robolectric, when BeaconFilter counts a beacon as in range over successive scan
 * cycles, and a RadiusManager run that turns three faked iBeacon scan results into one plan
 * position. The first test drives BeaconFilter's static state directly through addCycle. The
 * second builds a one-floor guide from inline JSON, enables the shadow Bluetooth adapter and hands
 * advertisements to the manager's scan callbacks. It then advances the main looper by one scan
 * period so the manager ranges once. The After method resets the two static thresholds that all
 * tests share.
 */
package com.cynovik.sdk.location.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.location.beacon.radius.RadiusManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BeaconFilterTest {
    /**
     * Measured power written into every frame; frame() derives each RSSI from it with the
     * free-space formula, so the two stay in step.
     */
    private static final int TX_POWER = -59;

    @After
    public void defaults() {
        BeaconFilter.sMaxBadData = 0;
        BeaconFilter.sRecentGoodData = 1;
    }

    @Test
    public void inRangeAfterRecentGoodDataAndOutAfterMoreThanMaxBadData() {
        // With these thresholds two heard cycles bring the beacon into range, and a second bad
        // cycle drops it, as the asserts below trace step by step.
        BeaconFilter.sRecentGoodData = 2;
        BeaconFilter.sMaxBadData = 1;
        GuideBeacon beacon = new GuideBeacon(1, "u", 7, 1, 0, 0, 3.0, false);
        // The key is built from major 7 and minor 1, matching the beacon, and is the key each
        // addCycle map uses.
        int key = BeaconFilter.key(7, 1);
        // A null beacon is out of range, and a beacon never heard reads as Double.MAX_VALUE.
        assertFalse(BeaconFilter.isBeaconInRange(null));
        assertEquals(Double.MAX_VALUE, BeaconFilter.getFilter(7, 1).getDistance(), 0);

        BeaconFilter.addCycle(Collections.singletonMap(key, 2.0));
        assertFalse(BeaconFilter.isBeaconInRange(beacon));
        BeaconFilter.addCycle(Collections.singletonMap(key, 2.5));
        assertTrue(BeaconFilter.isBeaconInRange(beacon));
        BeaconFilter.addCycle(Collections.emptyMap());
        assertTrue("one missed cycle is tolerated", BeaconFilter.isBeaconInRange(beacon));
        BeaconFilter.addCycle(Collections.singletonMap(key, 4.0));
        // 4.0 m counts as a bad reading for this beacon, so the missed cycle and this one make two
        // bad cycles, more than sMaxBadData of 1.
        assertFalse("farther than max", BeaconFilter.isBeaconInRange(beacon));
        BeaconFilter.addCycle(Collections.singletonMap(key, 1.0));
        // One good cycle after the drop is short of the two that sRecentGoodData asks for.
        assertFalse(BeaconFilter.isBeaconInRange(beacon));
        // mean of the heard readings of the last three cycles (missed, 4, 1)
        assertEquals(2.5, BeaconFilter.getFilter(7, 1).getDistance(), 1e-9);
    }

    /**
     * Plan coordinates are fractions of the floor, so the beacon at plan (1,0) sits at (20 m, 0
     * m), and the phone at (5 m, 5 m) is hypot(15, 5) from it.
     */
    @Test
    public void radiusManagerSolvesThePositionFromScannedBeacons() throws Exception {
        // 20 m x 10 m floor, beacons at plan (0,0), (1,0), (0,1); the phone is at plan (0.25, 0.5) = (5 m, 5 m)
        String config = "{\"title\": \"B\", \"floors\": [{\"width\": 20, \"height\": 10, \"beacons\": ["
                + beacon(1, 0, 0) + "," + beacon(2, 1, 0) + "," + beacon(3, 0, 1) + "], \"regions\": [{\"id\": \"1\", "
                + "\"activation_area\": [[0, 0], [1, 0], [1, 1], [0, 1]]}]}]}";
        IndoorFloor floor = IndoorGuide.parseConfig(null, "beacons", "en",
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))).getFloor(0);
        List<double[]> locations = new ArrayList<>();
        int[] ranged = new int[1];
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The callback only counts ranging rounds and records each solved position; solve times
        // are ignored.
        RadiusManager manager = new RadiusManager(RuntimeEnvironment.getApplication(), new BaseBeaconManager.LocationCallback() {
            @Override
            public void didRangeBeacons() {
                ranged[0]++;
            }

            @Override
            public void setLocation(double x, double y) {
                locations.add(new double[]{x, y});
            }

            @Override
            public void setSolveTime(long time) {
            }
        });
        manager.setFloor(floor);
        manager.start();
        // Each frame goes to every callback the manager registered with the shadow scanner, so the
        // test does not depend on how many it registers.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, frame(1, Math.hypot(5, 5)));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, frame(2, Math.hypot(15, 5)));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, frame(3, Math.hypot(5, 5)));
        }
        // Advancing the main looper by exactly one scan period lets the manager close one cycle;
        // the asserts expect a single ranging and a single solve from it.
        ShadowLooper.idleMainLooper(RadiusManager.sScanPeriod, TimeUnit.MILLISECONDS);
        manager.stop();

        assertEquals(1, ranged[0]);
        assertEquals(1, locations.size());
        assertEquals(0.25, locations.get(0)[0], 0.01);
        assertEquals(0.5, locations.get(0)[1], 0.01);
    }

    private static String beacon(int minor, double x, double y) {
        return "{\"id\": " + minor + ", \"uuid\": \"B9407F30-F5F8-466E-AFF9-25556B57FE6D\", \"major\": 9, \"minor\": " + minor
                + ", \"x\": " + x + ", \"y\": " + y + ", \"max\": 20}";
    }

    /** An iBeacon advertisement of major 9 / minor heard at the RSSI of that distance (free space). */
    private static ScanResult frame(int minor, double distance) {
        byte[] uuid = {(byte) 0xB9, 0x40, 0x7F, 0x30, (byte) 0xF5, (byte) 0xF8, 0x46, 0x6E, (byte) 0xAF, (byte) 0xF9, 0x25, 0x55, 0x6B, 0x57, (byte) 0xFE, 0x6D};
        byte[] ad = new byte[27];
        ad[0] = 26;
        ad[1] = (byte) 0xFF;
        ad[2] = 0x4C;
        ad[3] = 0x00;
        ad[4] = 0x02;
        ad[5] = 0x15;
        System.arraycopy(uuid, 0, ad, 6, 16);
        // Major and minor are big-endian 16-bit fields, so major 9 is a zero high byte and 9, and
        // the minor fits the low byte only below 256; the last byte is the signed measured power.
        ad[22] = 0;
        ad[23] = 9;
        ad[24] = 0;
        ad[25] = (byte) minor;
        ad[26] = (byte) TX_POWER;
        // For hypot(5, 5) ≈ 7.07 m this is round(-59 - 16.99) = -76; for hypot(15, 5) ≈ 15.81 m it
        // is round(-59 - 23.98) = -83.
        int rssi = (int) Math.round(TX_POWER - 20 * Math.log10(distance));
        // The address ends in the minor's digit so each beacon is its own device; the string forms
        // a valid address only for minors 0 to 9.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0" + minor),
                ScanRecord.parseFromBytes(ad), rssi, 0);
    }
}
