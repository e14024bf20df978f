package com.cynovik.sdk.location.uwb;

import android.net.Uri;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Position of a UWB tag from the guide's local positioning server. While started, with a tag set,
 * it asks every {@link #POLL_PERIOD} ms
 * {@code GET <local_server_address>/tags/<tag>?apikey=<local_server_apikey>}, answered
 * {@code {"tag": "<tag>", "x": <m>, "y": <m>}} (metres on the floor; 404 for an unknown tag, 403
 * for a wrong key). The position goes to the callback in floor plan coordinates (metres divided by
 * the floor's width and height, plus the left and top offsets), with the request time as solve
 * time. Failed requests are logged and the polling goes on.
 */
public class UWBManager implements LfyMaster.LocationManager {
    private static final String TAG = "UWBManager";

    private static final long POLL_PERIOD = 500;

    private final IndoorGuide mGuide;
    private final LocationCallback mCallback;
    private volatile String mTag;
    private volatile IndoorFloor mFloor;
    private Disposable mPolling;

    public UWBManager(IndoorGuide guide, LocationCallback callback) {
        mGuide = guide;
        mCallback = callback;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    @Override
    public void start() {
        if (mPolling != null) {
            return;
        }
        mPolling = Observable.interval(0, POLL_PERIOD, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(tick -> poll());
    }

    @Override
    public void stop() {
        if (mPolling != null) {
            mPolling.dispose();
            mPolling = null;
        }
    }

    @Override
    public void setFloor(IndoorFloor floor) {
        mFloor = floor;
    }

    private void poll() {
        String tag = mTag;
        String address = mGuide.getLocalServerAddress();
        if (tag == null || address == null) {
            return;
        }
        String url = Uri.parse(address).buildUpon().appendPath("tags").appendPath(tag)
                .appendQueryParameter("apikey", mGuide.getLocalServerApiKey()).build().toString();
        long start = System.nanoTime();
        try (Response response = LfyMaster.getInstance().getOkHttpClient()
                .newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "tag " + tag + ": HTTP " + response.code());
                return;
            }
            JSONObject position = new JSONObject(response.body().string());
            long time = (System.nanoTime() - start) / 1000000;
            double x = position.getDouble("x");
            double y = position.getDouble("y");
            IndoorFloor floor = mFloor;
            if (floor != null) {
                x = x / floor.getScaleX() + floor.getOffsetLeft();
                y = y / floor.getScaleY() + floor.getOffsetTop();
            }
            mCallback.setLocation(x, y);
            mCallback.setSolveTime(time);
        } catch (Exception e) {
            Log.e(TAG, "tag " + tag + ": no position", e);
        }
    }

    public interface LocationCallback {
        /** Position of the tag, in floor plan coordinates. */
        void setLocation(double x, double y);

        /** Time the server took to answer, in ms. */
        void setSolveTime(long time);
    }
}
