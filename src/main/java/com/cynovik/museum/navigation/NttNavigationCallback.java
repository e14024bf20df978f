/*
 * Turns location and heading updates into text commands sent over UDP to a guidance device on the
 * local host, steering the user along a route of way nodes. startNav loads the route and
 * subscribes a relay that sends queued commands on an IO thread. The update callbacks change
 * shared state and call updateBuruNaviDevice, which drops reached nodes, publishes the remaining
 * route and queues a bearing command. Disposing the subscription, through stopNav or an emptied
 * route, sends the stop commands.
 */
package com.cynovik.museum.navigation;

import android.content.Context;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class NttNavigationCallback implements NavigationCallback {
    private final DatagramSocket mSocket;
    private final Context mContext;
    private final boolean mAutoDirMode;

    private final PublishRelay<String> mCommandRelay = PublishRelay.create();
    private final Relay<List<WayNode>> mNavObservable = BehaviorRelay.create();
    private final LinkedList<WayNode> mRoutes = new LinkedList<>();
    private Disposable mDisposable;
    private Point mLocation;
    private Float mOrientation;

    private static final String TAG = NttNavigationCallback.class.getName();
    private static final String STOP_RECORD_COMMAND = "bSave,0";
    private static final String STOP_NAV_COMMAND = "bNavi,0,0";

    public NttNavigationCallback(Context context) throws SocketException {
        mSocket = new DatagramSocket();
        mContext = context;
        mAutoDirMode = NttSettings.sAutoDirMode;
    }

    /**
     * Send failures are only logged, and a lost command is not resent.
     */
    private void sendCommand(String command) {
        try {
            mSocket.send(new DatagramPacket(command.getBytes(), command.length(), InetAddress.getLocalHost(), NttSettings.sNttPort));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Observable<List<WayNode>> startNav(WayNode[] routes) {
        // a running guidance ends first, or its subscription would send every command again
        stopNav();
        mRoutes.addAll(Arrays.asList(routes));
        // The dispose action sits upstream of unsubscribeOn, so the stop commands are also sent on
        // the IO scheduler.
        mDisposable = mCommandRelay.observeOn(Schedulers.io()).doOnDispose(() -> {
            sendCommand(STOP_NAV_COMMAND);
            sendCommand(STOP_RECORD_COMMAND);
        }).unsubscribeOn(Schedulers.io()).subscribe(this::sendCommand);
        mCommandRelay.accept(String.format(
                Locale.US,
                "bSave,1,%s,%s",
                NttSettings.sUseBinary, NttSettings.sUseSdcard
                )
        );
        updateBuruNaviDevice();
        return mNavObservable;
    }

    @Override
    public void stopNav() {
        mRoutes.clear();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    @Override
    public void onNewLocation(Point point) {
        if (mLocation == null) {
            mLocation = new Point(point.x, point.y);
        } else {
            mLocation.x = point.x;
            mLocation.y = point.y;
        }
        // With no active subscription the relay drops this command.
        mCommandRelay.accept(String.format(Locale.US, "bLoc,%.2f,%.2f,0", point.x, point.y));
        updateBuruNaviDevice();
    }

    @Override
    public void onNewOrientation(float orientation) {
        mOrientation = orientation;
        updateBuruNaviDevice();
    }

    private void updateBuruNaviDevice() {
        // Nothing is sent until both the location and the route are known, plus a heading unless
        // auto-direction mode counts it as 0.
        if (mLocation == null || mRoutes.isEmpty() || (!mAutoDirMode && mOrientation == null)) {
            return;
        }
        float orientation = mAutoDirMode ? 0 : mOrientation;

        boolean hasNext = false;
        // Scanning from the route's end, the first node whose radius contains the user is removed
        // along with every node before it, e.g. route A,B,C with the user inside B leaves only C.
        Iterator<WayNode> iterator = mRoutes.descendingIterator();
        while (iterator.hasNext()) {
            WayNode node = iterator.next();
            if (hasNext) {
                iterator.remove();
                continue;
            }
            if (mLocation.distanceTo(node.point) < node.radius) {
                iterator.remove();
                hasNext = true;
            }
        }
        mNavObservable.accept(Collections.unmodifiableList(mRoutes));
        if (mRoutes.isEmpty()) {
            stopNav();
            return;
        }
        WayNode nextNode = mRoutes.peek();

        double theta;
        // theta is the clockwise angle from the smaller-y direction to the next node: a node
        // directly toward smaller y gives 0 and one to the right gives pi/2; nodes in the same row
        // take the else branch.
        if (Math.abs(nextNode.point.y - mLocation.y) > 0.000001) {
            double atanVal = Math.atan2(mLocation.y - nextNode.point.y, nextNode.point.x - mLocation.x);
            theta = -(atanVal - (Math.PI / 2));
        } else {
            theta = (nextNode.point.x - mLocation.x) > 0 ? Math.PI / 2 : -(Math.PI / 2);
        }
        double degree = 180 * theta / Math.PI;
        // The bearing is made relative to the heading and the floor orientation, then wrapped into
        // 0..360.
        degree = degree - orientation - nextNode.floor.getOrientation();

        if (degree < 0) {
            do {
                degree += 360;
            } while (degree < 0);
        }
        if (degree > 360) {
            do {
                degree -= 360;
            } while (degree > 360);
        }

        // Degrees map in reverse, offset by 90: 0 gives 2.5 pi, 90 gives 2 pi and 360 gives pi/2.
        double newRad = (360 - degree + 90) / 180 * Math.PI;
        String command = String.format(Locale.US, "bNavi,%.2f,%.1f", newRad, getVibrateStrength());
        mCommandRelay.accept(command);
    }

    /**
     * Setting 0, 1 and 2 maps to 1.0, 0.7 and 0.5, and any other value gets 0.7.
     */
    private float getVibrateStrength() {
        switch (NttSettings.sVibrateStrength) {
            case 2://weak
                return 0.5f;
            default:
            case 1://middle
                return 0.7f;
            case 0://strong
                return 1f;
        }
    }
}
