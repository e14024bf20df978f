package com.cynovik.sdk.location.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scans Bluetooth LE for iBeacon frames of the floor's uuid and hands them on in cycles of {@link #getScanPeriod()} ms:
 * every cycle gets the mean distance heard per beacon (key {@link BeaconFilter#key(int, int)}),
 * or an empty map when nothing was heard. Scanning and cycles run on the main thread; a scan that
 * can't start (Bluetooth off, no permission) is retried every cycle.
 */
public abstract class BaseBeaconManager implements LfyMaster.LocationManager {
    private static final String TAG = "BaseBeaconManager";
    /** Apple's company id, which carries the iBeacon frame in the manufacturer data. */
    private static final int IBEACON_COMPANY_ID = 0x004C;
    /** Path-loss exponent of the distance estimate: 2 is free space. */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    public static boolean sDebugBeacons = false;

    protected final Context mContext;
    protected final LocationCallback mCallback;
    protected IndoorFloor mFloor;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // key -> {sum of distances, count} of the running cycle
    private final Map<Integer, double[]> mHeard = new HashMap<>();
    private BluetoothLeScanner mScanner;
    private boolean mRunning;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBeaconFrame(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onBeaconFrame(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed: " + errorCode);
            mScanner = null;
        }
    };

    private final Runnable mCycle = new Runnable() {
        @Override
        public void run() {
            Map<Integer, Double> distances = new HashMap<>();
            for (Map.Entry<Integer, double[]> entry : mHeard.entrySet()) {
                distances.put(entry.getKey(), entry.getValue()[0] / entry.getValue()[1]);
            }
            mHeard.clear();
            if (sDebugBeacons) {
                Log.d(TAG, "ranged " + distances);
            }
            onScanCycle(distances);
            if (mRunning) {
                startScan();
                mHandler.postDelayed(this, getScanPeriod());
            }
        }
    };

    protected BaseBeaconManager(Context context, LocationCallback callback) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCallback = callback;
    }

    /** Length of one ranging cycle in ms. */
    protected abstract long getScanPeriod();

    /** One cycle's mean distances (m) by beacon key; beacons not heard are absent. */
    protected abstract void onScanCycle(Map<Integer, Double> distances);

    @Override
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        startScan();
        mHandler.postDelayed(mCycle, getScanPeriod());
    }

    @Override
    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mCycle);
        mHeard.clear();
        if (mScanner != null) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (RuntimeException e) {
                // Bluetooth turned off meanwhile or permission revoked
                Log.e(TAG, "stop scan failed", e);
            }
            mScanner = null;
        }
    }

    @Override
    public void setFloor(IndoorFloor floor) {
        mFloor = floor;
    }

    private void startScan() {
        if (mScanner != null) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        try {
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
            mScanner = scanner;
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to scan", e);
        }
    }

    /**
     * iBeacon frame: 0x02 0x15, 16 bytes uuid, 2 bytes major, 2 bytes minor, 1 byte signed tx
     * power (RSSI at 1 m). Other frames are ignored.
     */
    private void onBeaconFrame(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record != null ? record.getManufacturerSpecificData(IBEACON_COMPANY_ID) : null;
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        String uuid = uuid(data);
        if (!isFloorUuid(uuid)) {
            return;
        }
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        int txPower = data[22];
        double distance = Math.pow(10, (txPower - result.getRssi()) / (10 * PATH_LOSS_EXPONENT));
        if (sDebugBeacons) {
            Log.d(TAG, String.format(Locale.US, "%s %d/%d rssi %d tx %d: %.2f m", uuid, major, minor,
                    result.getRssi(), txPower, distance));
        }
        int key = BeaconFilter.key(major, minor);
        double[] sum = mHeard.get(key);
        if (sum == null) {
            mHeard.put(key, new double[]{distance, 1});
        } else {
            sum[0] += distance;
            sum[1]++;
        }
    }

    /**
     * Frames are taken when their uuid is one of the floor's beacons' (beacons of other floors
     * share it, so their activation beacons are ranged too), or when no floor is set yet.
     */
    private boolean isFloorUuid(String uuid) {
        if (mFloor == null || mFloor.getBeacons().isEmpty()) {
            return true;
        }
        for (GuideBeacon beacon : mFloor.getBeacons()) {
            if (beacon.getUUID() == null || beacon.getUUID().equalsIgnoreCase(uuid)) {
                return true;
            }
        }
        return false;
    }

    private static String uuid(byte[] data) {
        StringBuilder sb = new StringBuilder(36);
        for (int i = 2; i < 18; i++) {
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                sb.append('-');
            }
            sb.append(String.format(Locale.US, "%02X", data[i]));
        }
        return sb.toString();
    }

    public interface LocationCallback {
        /** After every ranging cycle, when {@link BeaconFilter} holds the new distances. */
        void didRangeBeacons();

        /** Position solved from the beacons, in floor plan coordinates. */
        void setLocation(double x, double y);

        /** Time the position solving took, in ms. */
        void setSolveTime(long time);
    }
}
