/*
 * Shows one floor of an indoor guide as a map or list view, follows the user's position from a
 * beacon or UWB location manager, and decides which floor and region are active. Positions arrive
 * through setLocation (point tested against region activation areas) or didRangeBeacons (floor
 * picked by activation beacons in range, region by related beacons), and both feed two
 * DelayedActivator instances that switch only after a value repeats, unless told to switch at
 * once. Switches go through setFloorInternal and activeRegion, which update the view, notify the
 * host IndoorGuideCallback and save floor and region indexes to default shared preferences when
 * progress restoring is on. onAttach must run before onResume, since it fetches the guide and
 * sizes the per-floor region memory; way finding is an Rx pipeline toward the playing region,
 * disposed on view destruction and detach.
 */
package com.cynovik.museum.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.IndoorContentActivity;
import com.cynovik.museum.navigation.NavigationCallback;
import com.cynovik.museum.view.FloorListView;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.radius.RadiusManager;
import com.cynovik.sdk.location.uwb.UWBManager;
import com.cynovik.sdk.wayfinding.WayFinding;
import com.sromku.polygon.Point;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;

public class FloorPlanFrag extends Fragment implements UWBManager.LocationCallback, BaseBeaconManager.LocationCallback {
	   /**
	    * Number of consecutive matching updates a pending floor or region needs before an
	    * activator switches to it; the activators copy sMaxPendingActiveSeconds when the fragment
	    * is constructed, so changing it later only affects fragments created afterwards.
	    */
	   public static final int DEFAULT_MAX_PENDING_ACTIVE_SECONDS = 2;
	    public static int sMaxPendingActiveSeconds = DEFAULT_MAX_PENDING_ACTIVE_SECONDS;
	    /**
	     * Preference keys for the saved floor index and region index (-1 for none), written by
	     * saveProgress and read in onResume.
	     */
	    private static final String PREF_SAVED_FLOOR = "saved_floor";
	    private static final String PREF_SAVED_REGION = "saved_region";
	    private static final String TAG = FloorPlanFrag.class.getName();

	    private IndoorGuideCallback mCallback;
	    private FloorPlanView mFloorPlanView;

	    /**
	     * Current floor's beacons keyed by beacon id, rebuilt in setFloorInternal only for floors
	     * that do not show the user location, and used by isRegionInRange to resolve a region's
	     * related beacon ids.
	     */
	    private SparseArrayCompat<GuideBeacon> mBeacons;
	    /**
	     * A tap activates the region in silent mode, which skips the locked-region dialog in
	     * activeRegion; the third argument reaches the host callback and is true for test guides,
	     * beacon debugging, or guides with no location detection.
	     */
	    private RegionClickListener mRegionClickListener = new RegionClickListener() {
	        @Override
	        public void onRegionClicked(int index) {
	            activeRegion(index, true, mGuide.isTest() || BaseBeaconManager.sDebugBeacons ||
	                    mGuide.getLocationDetectionMethod() == IndoorGuide.LocationDetectionMethod.NONE);
	        }
	    };

	    private IndoorFloor mCurrentFloor;
	    // active region
	    private DelayedActivator<Integer> mRegionActivator = new DelayedActivator<>(sMaxPendingActiveSeconds, -1);

	    private LfyMaster.LocationManager mLocationManager;
	    private TextView mSolveTime;

	    // active floor
	    private DelayedActivator<IndoorFloor> mFloorActivator = new DelayedActivator<>(sMaxPendingActiveSeconds, null);
	    /**
	     * Delivers the delayed automatic switch back to the detected floor scheduled by setFloor.
	     */
	    private DelayedHandler mHandler = new DelayedHandler(this);

	    private IndoorGuide mGuide;
	    /**
	     * One slot per floor holding the last region played there, or -1; activeRegion keeps at
	     * most one slot other than -1.
	     */
	    private int[] mLastPlayingRegion;
	    /**
	     * Index of the active region on the current floor, or -1; it is the way-finding target and
	     * the saved region.
	     */
	    private int mPlayingRegion;
	    private Disposable mWayFindingDisposable;
	    private Disposable mRouteDisposable;
	    /**
	     * Last known position, either the setLocation coordinates or the nearest beacon's
	     * position; null when no beacon is close enough.
	     */
	    private Point mCurrentPosition;
	    private Disposable mEventListener;

	    @Override
	    public void onAttach(Context context) {
	        super.onAttach(context);
	        mCallback = (IndoorGuideCallback) context;
	        mGuide = mCallback.getGuide();
	        mLastPlayingRegion = new int[mGuide.getFloorNumber()];
	        Arrays.fill(mLastPlayingRegion, -1);
	        switch (mGuide.getLocationDetectionMethod()) {
	            case BEACON:
	                mLocationManager = new RadiusManager(context, this);
	                break;
	            case UWB:
	                mLocationManager = new UWBManager(mGuide, this);
	                break;
	        }
	        mEventListener = EventBus.getInstance()
	                .subscribeFor(IndoorContentActivity.ShowWayFindingEvent.class)
	                .subscribe(x -> showWayFinding());
	    }

	    @Override
	    public void onDetach() {
	        super.onDetach();
	        mCallback = null;
	        mGuide = null;
	        if (BuildConfig.AUTO_SWITCH_BACK_FLOOR) {
	            mHandler.removeMessages(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY);
	        }
	        if (mLocationManager != null) {
	            mLocationManager.stop();
	            mLocationManager = null;
	        }
	        if (mEventListener != null) {
	            mEventListener.dispose();
	            mEventListener = null;
	        }
	        releaseWayFinding();
	    }

	    @Override
	    public void onResume() {
	        super.onResume();

	        if (mCurrentFloor == null) {
	            int floorPos = 0;
	            int regionPos = -1;
	            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
	                floorPos = pref.getInt(PREF_SAVED_FLOOR, 0);
	                regionPos = pref.getInt(PREF_SAVED_REGION, -1);
	                if (floorPos < 0 || floorPos >= mGuide.getFloorNumber()) {
	                    floorPos = 0;
	                    regionPos = -1;
	                }
	            }
	            IndoorFloor floor = mGuide.getFloor(floorPos);
	            // -1 is valid and means no region, so only values below -1 or past the last region
	            // are dropped.
	            if (regionPos < -1 || regionPos >= floor.getRegions().length) {
	                // dont keep id if failed
	                regionPos = -1;
	            }
	            // With no playing region, setFloorInternal picks the seeded region for this floor
	            // instead of clearing it.
	            mPlayingRegion = -1;
	            mLastPlayingRegion[floorPos] = regionPos;
	            // Marks the floor as current in the activator first, so beacon checks treat it as
	            // already detected rather than pending.
	            mFloorActivator.activate(floor, true);
	            setFloorInternal(floor, false);
	        }
	        // Location updates restart on every resume; onPause stops them only when the guide
	        // does not use the background location service.
	        if (mLocationManager != null) {
	            mLocationManager.start();
	        }
	        if (mFloorPlanView != null) {
	            mFloorPlanView.onResume();
	        }
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        if (mLocationManager != null) {
	            if (!mGuide.useBackgroundLocationService()) {
	                mLocationManager.stop();
	            }
	        }
	        if (mFloorPlanView != null) {
	            mFloorPlanView.onPause();
	        }
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        FrameLayout root = new FrameLayout(getContext());
	        resetFloorView(root);

	        if (BaseBeaconManager.sDebugBeacons) {
	            mSolveTime = new TextView(getContext());
	            mSolveTime.setTextColor(Color.BLACK);
	            mSolveTime.setTextSize(18);
	            mSolveTime.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	            params.gravity = Gravity.TOP | Gravity.RIGHT;
	            root.addView(mSolveTime, params);
	        }
	        return root;
	    }

	    @Override
	    public void onDestroyView() {
	        super.onDestroyView();
	        releaseWayFinding();
	        mFloorPlanView = null;
	        mSolveTime = null;
	    }

	    /**
	     * Inserted at index 0 so the floor view stays beneath the debug overlay.
	     */
	    private void addFloorView(FrameLayout parent) {
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	        parent.addView((View) mFloorPlanView, 0, params);
	    }

	    /**
	     * Chooses a FloorListView or FloorMapView according to the floor's useListView, replacing
	     * the view only when the kind changes; otherwise the existing view is reused and just gets
	     * the new floor and click listener. Does nothing when no floor is set.
	     */
	    private void resetFloorView(FrameLayout parent) {
	        if (mCurrentFloor != null) {
	            if (mCurrentFloor.useListView()) {
	                if (mFloorPlanView == null || mFloorPlanView instanceof FloorMapView) {
	                    if (mFloorPlanView != null) {
	                        parent.removeView((View) mFloorPlanView);
	                    }
	                    mFloorPlanView = new FloorListView(getContext());
	                    addFloorView(parent);
	                }
	            } else {
	                if (mFloorPlanView == null || mFloorPlanView instanceof FloorListView) {
	                    if (mFloorPlanView != null) {
	                        parent.removeView((View) mFloorPlanView);
	                    }
	                    mFloorPlanView = new FloorMapView(getContext());
	                    addFloorView(parent);
	                }
	            }
	            mFloorPlanView.setRegionClickListener(mRegionClickListener);
	            mFloorPlanView.setFloor(mCurrentFloor);
	        }
	    }

	    /**
	     * Has effect only when the location manager is the UWB one; the tag id is passed as its
	     * decimal string.
	     */
	    public void setUWBTag(int tagId) {
	        if (mLocationManager != null && mLocationManager instanceof UWBManager) {
	            ((UWBManager) mLocationManager).setTag(String.valueOf(tagId));
	        }
	    }

	    private NavigationCallback mNavigationCallback;

	    public void setNavigationCallback(NavigationCallback callback) {
	        mNavigationCallback = callback;
	    }

	    public void invalidateView() {
	        if (mFloorPlanView != null) {
	            mFloorPlanView.invalidate();
	        }
	    }

	    /**
	     * Feeds the index into the region activator. A switch (immediate when immediateActive,
	     * else after the index repeats) activates the region silently. Example with the default of
	     * 2: current 0, then checkRegion(3) twice makes 3 pending with count 1, then count 2, and
	     * activates region 3. If the index is already current and notifyEvent is set, a
	     * RegionActivatedEvent is posted on each call instead.
	     */
	    private void checkRegion(int index, boolean immediateActive, boolean notifyEvent) {
	        // check beacon regions
	        if (mRegionActivator.activate(index, immediateActive) && index != -1) {
	            // it's time to activate new region
	            activeRegion(index, true, true);
	        } else if (notifyEvent && index != -1 && index == mRegionActivator.getCurrent()) {
	            // if we still stay in a region, post the region activated event
	            EventBus.getInstance().post(new RegionActivatedEvent(index));
	        }

	        if (mFloorPlanView != null) {
	            mFloorPlanView.invalidate();
	        }
	    }

	    /**
	     * The locked-region dialog appears only when not silent, not ignoring future regions, and
	     * the region is locked and not completed; it only informs, and activation continues. Index
	     * -1 clears the playing region but leaves mLastPlayingRegion as it was. Needs an attached
	     * host and an existing floor view.
	     */
	    private void activeRegion(int index, boolean silentMode, boolean ignoreFutureRegion) {
	        if (mCurrentFloor != null && index >= 0 && !silentMode) {
	            // warn about playing a locked future region
	            IndoorRegion region = mCurrentFloor.getRegions()[index];
	            if (!ignoreFutureRegion && !region.isCompleted() && region.isLocked()) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	                builder.setTitle(R.string.future_pin_popup_title);
	                builder.setMessage(R.string.future_pin_popup_snippet);
	                builder.setPositiveButton(R.string.ok, null);
	                builder.show();
	            }
	        }

	        mPlayingRegion = index;
	        if (index != -1) {
	            // if pause or override a playing region, we treat old region is obsoleted
	            Arrays.fill(mLastPlayingRegion, -1);
	            mLastPlayingRegion[mGuide.indexOfFloor(mCurrentFloor)] = index;
	        }
	        mCallback.onRegionActivated(index, silentMode, ignoreFutureRegion);
	        mFloorPlanView.setActiveRegion(index);
	        saveProgress();
	    }

	    /**
	     * Same bookkeeping as activeRegion without the host callback or dialog; the region
	     * activator is not updated, so location updates keep comparing against its own current
	     * region. Ignored once the fragment is detached.
	     */
	    public void activateRegionBySlider(int index) {
	        if (mGuide == null) {
	            return;
	        }
	        mPlayingRegion = index;
	        if (index != -1) {
	            // if pause or override a playing region, we treat old region is obsoleted
	            Arrays.fill(mLastPlayingRegion, -1);
	            mLastPlayingRegion[mGuide.indexOfFloor(mCurrentFloor)] = index;
	        }
	        mFloorPlanView.setActiveRegion(index);
	        saveProgress();
	    }

	    @Override
	    public void setLocation(double x, double y) {
	        if (mCurrentFloor == null) {
	            return;
	        }

	        IndoorRegion[] regions = mCurrentFloor.getRegions();
	        int current = mRegionActivator.getCurrent();
	        // keep the current region unless the position lies in another activation area
	        int check = current;
	        boolean activatedEvent = false;
	        for (int i = 0; i < regions.length; ++i) {
	            if (regions[i].getActivationArea().contains(x, y)) {
	                check = i;
	                activatedEvent = true;
	                break;
	            }
	        }
	        if (mCallback != null && mFloorPlanView != null) {
	            final int index = check;
	            final boolean notifyEvent = activatedEvent;
	            requireActivity().runOnUiThread(() -> {
	                mCurrentPosition = new Point((float) x, (float) y);
	                mFloorPlanView.setCurrentPosition(x, y);
	                // A kept current of -1 means no region, so the region check is skipped but the
	                // position is still drawn and forwarded.
	                if (index >= 0) {
	                    checkRegion(index, false, notifyEvent);
	                }
	                if (mNavigationCallback != null) {
	                    mNavigationCallback.onNewLocation(mCurrentPosition);
	                }
	            });
	        }
	    }

	    @Override
	    public void setSolveTime(long time) {
	        if (BaseBeaconManager.sDebugBeacons && mSolveTime != null) {
	            getActivity().runOnUiThread(() -> mSolveTime.setText(5.5 + "   " + time));
	        }
	    }

	    /**
	     * Cancels any earlier route, then computes a route from the current position to the
	     * playing region on the computation scheduler and draws it on the main thread. With a
	     * navigation callback, the nodes start navigation and each route update it emits is
	     * redrawn. On failure the route is cleared, navigation stopped and a toast shown. Needs a
	     * playing region and a view.
	     */
	    public void showWayFinding() {
	        releaseWayFinding();
	        if (mPlayingRegion < 0 || mFloorPlanView == null) {
	            return;
	        }
	        mWayFindingDisposable = WayFinding.findWay(mGuide, mGuide.indexOfFloor(mCurrentFloor), mCurrentPosition,
	                mCurrentFloor.getRegions()[mPlayingRegion])
	                .subscribeOn(Schedulers.computation())
	                .observeOn(AndroidSchedulers.mainThread())
	                .subscribe(nodes -> {
	                    mFloorPlanView.setWayFinding(Arrays.asList(nodes));
	                    if (mNavigationCallback != null) {
	                        mRouteDisposable = mNavigationCallback.startNav(nodes)
	                                .observeOn(AndroidSchedulers.mainThread())
	                                .subscribe(x -> mFloorPlanView.setWayFinding(x));
	                    }
	                }, e -> {
	                    Log.e(TAG, "way finding failed", e);
	                    mFloorPlanView.setWayFinding(null);
	                    if (mNavigationCallback != null) {
	                        mNavigationCallback.stopNav();
	                    }
	                    Toast.makeText(getContext(), R.string.message_no_way_found, Toast.LENGTH_LONG).show();
	                });
	    }

	    /**
	     * Disposes both route subscriptions and nulls them, so repeated calls are harmless.
	     */
	    private void releaseWayFinding() {
	        if (mWayFindingDisposable != null) {
	            mWayFindingDisposable.dispose();
	            mWayFindingDisposable = null;
	        }
	        if (mRouteDisposable != null) {
	            mRouteDisposable.dispose();
	            mRouteDisposable = null;
	        }
	    }

	    /**
	     * Returns true only when a floor switch has been posted to the UI thread; didRangeBeacons
	     * then skips region checks for this round. Single-floor guides never switch.
	     */
	    private boolean checkFloor() {
	        // check Floor after we got beacons info
	        if (mGuide == null) {
	            return false;
	        }
	        int floorNumber = mGuide.getFloorNumber();
	        if (floorNumber == 1) {
	            return false;
	        }
	        if (mCurrentFloor != null) {
	            // if we detect the same floor, return
	            for (GuideBeacon beacon : mCurrentFloor.getActivationBeacons()) {
	                if (BeaconFilter.isBeaconInRange(beacon)) {
	                    mFloorActivator.activate(mCurrentFloor, false);
	                    return false;
	                }
	            }
	        }
	        // looking for another floor
	        for (int i = 0; i < floorNumber; ++i) {
	            final IndoorFloor floor = mGuide.getFloor(i);
	            if (floor != mCurrentFloor) {
	                for (GuideBeacon beacon : floor.getActivationBeacons()) {
	                    if (BeaconFilter.isBeaconInRange(beacon) && mCallback != null) {
	                        if (mFloorActivator.activate(floor, false)) {
	                            // Floor change runs on the UI thread; for beacon-positioned floors
	                            // the region check follows with isActivated true, so the region
	                            // switches without waiting.
	                            getActivity().runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                    FloorPlanFrag.this.setFloorInternal(floor, true);
	                                    if (!floor.showUserLocation()) {
	                                        checkRegionWithBeacons(getActivity(), true);
	                                    }
	                                }
	                            });
	                            return true;
	                        } else {
	                            return false;
	                        }
	                    }
	                }
	            }
	        }
	        // reset floor
	        mFloorActivator.activate(null, false);
	        return false;
	    }

	    /**
	     * Manual floor selection. With auto switch-back on, choosing a floor other than the
	     * detected one schedules a return to the detected floor after 40 seconds; setFloorInternal
	     * removes any earlier message first, so each manual change restarts the timer.
	     */
	    public void setFloor(IndoorFloor floor) {
	        if (mCurrentFloor != floor && !isRemoving() && !isDetached()) {
	            setFloorInternal(floor, false);
	            if (BuildConfig.AUTO_SWITCH_BACK_FLOOR && floor != mFloorActivator.getCurrent()) {
	                // set auto switch back delayed message
	                mHandler.sendEmptyMessageDelayed(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY, 40 * 1000);
	            }
	        }
	    }

	    /**
	     * Ignores repeats of the current floor and fragments being removed or detached; a null
	     * floor only cancels the switch-back message. Rebuilds the beacon map for
	     * beacon-positioned floors, swaps the view, tells the location manager and host, then sets
	     * the region.
	     */
	    private void setFloorInternal(IndoorFloor floor, boolean silentMode) {
	        if (mCurrentFloor == floor || isRemoving() || isDetached()) {
	            return;
	        }
	        if (BuildConfig.AUTO_SWITCH_BACK_FLOOR) {
	            // remove auto switch back delayed message
	            mHandler.removeMessages(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY);
	        }
	        if (floor != null) {
	            mCurrentFloor = floor;
	            if (!mCurrentFloor.showUserLocation()) {
	                if (mBeacons == null) {
	                    mBeacons = new SparseArrayCompat<>(mCurrentFloor.getBeacons().size());
	                } else {
	                    mBeacons.clear();
	                }
	                // range floor beacons only
	                for (GuideBeacon beacon : mCurrentFloor.getBeacons()) {
	                    mBeacons.put(beacon.getId(), beacon);
	                }
	            }
	            resetFloorView(((FrameLayout) getView()));

	            if (mLocationManager != null) {
	                mLocationManager.setFloor(mCurrentFloor);
	            }

	            mCallback.onFloorActivated(mCurrentFloor);

	            // if the floor is not activated by user, we simply apply old progress
	            int region;
	            // No region playing: restore this floor's remembered region. Example: floor 1
	            // remembered 4 gives activeRegion(4). A region playing from the previous floor is
	            // cleared with -1, while that floor's slot keeps its index for later.
	            if (mPlayingRegion == -1) {
	                region = mLastPlayingRegion[mGuide.indexOfFloor(mCurrentFloor)];
	            } else {
	                region = -1;
	            }
	            activeRegion(region, silentMode, false);
	            // Restarts region detection from the chosen region so location updates do not
	            // carry a pending region over from the old floor.
	            mRegionActivator.reset();
	            mRegionActivator.activate(mPlayingRegion, true);
	        }
	    }

	    // clear the saved progress
	    public static void clearProgress(Context context) {
	        // Removing both keys makes the next fresh fragment start at floor 0 with no region.
	        if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
	            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	            pref.edit()
	                    .remove(PREF_SAVED_FLOOR)
	                    .remove(PREF_SAVED_REGION)
	                    .apply();
	        }
	    }

	    // save progress
	    private void saveProgress() {
	        // Writes the current floor's index and the playing region asynchronously with apply().
	        if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
	            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            pref.edit()
	                    .putInt(PREF_SAVED_FLOOR, mGuide.indexOfFloor(mCurrentFloor))
	                    .putInt(PREF_SAVED_REGION, mPlayingRegion)
	                    .apply();
	        }
	    }

	    private void checkRegionWithBeacons(final Activity activity, final boolean isActivated) {
	        // For beacon-positioned floors the position becomes the nearest beacon whose filtered
	        // distance is below 10, or null if none qualifies.
	        if (!mCurrentFloor.showUserLocation()) {
	            // check beacon distance, using the best one
	            mCurrentPosition = null;
	            double bestDistance = Double.MAX_VALUE;
	            for (GuideBeacon beacon : mCurrentFloor.getBeacons()) {
	                double distance = BeaconFilter.getFilter(beacon.getMajor(), beacon.getMinor()).getDistance();
	                if (distance < 10 && distance < bestDistance) {
	                    bestDistance = distance;
	                    mCurrentPosition = new Point((float) beacon.getPositionX(), (float) beacon.getPositionY());
	                }
	            }
	        }
	        // Priority: stay in the current region while any of its related beacons is in range,
	        // else take the pending region if in range, else the first other region in range.
	        // Example: current 1 out of range, pending 3 in range gives checkRegion(3). Each
	        // choice runs on the UI thread with notifyEvent true.
	        IndoorRegion[] regions = mCurrentFloor.getRegions();
	        int index;
	        int current = mRegionActivator.getCurrent();
	        // Current is -1 before any region, which cannot index the array.
	        if (current >= 0 && isRegionInRange(regions[current])) {
	            // player in beacon range, and we stay in same region, so we could show event dialog
	            activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    // Reads the activator again when the runnable runs, since it may have
	                    // changed after posting.
	                    checkRegion(mRegionActivator.getCurrent(), isActivated, true);
	                }
	            });
	            return;
	        }

	        index = current;
	        int pending = mRegionActivator.getPending();
	        if (pending >= 0 && current != pending && isRegionInRange(regions[pending])) {
	            // player in beacon range, this time we choose pending region
	            final int region = pending;
	            activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    checkRegion(region, isActivated, true);
	                }
	            });
	            return;
	        }

	        // last chance, looking for other regions
	        for (int i = 0; i < regions.length; ++i) {
	            if (i != current && i != pending && isRegionInRange(regions[i])) {
	                index = i;
	                break;
	            }
	        }
	        // Nothing is posted when no other region is in range and index stayed at current.
	        if (index != mRegionActivator.getCurrent()) {
	            final int region = index;
	            activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    checkRegion(region, isActivated, true);
	                }
	            });
	        }
	    }

	    @Override
	    public void didRangeBeacons() {
	        FragmentActivity activity = getActivity();
	        if (checkFloor()) {
	            return;
	        }
	        if (activity == null || mCurrentFloor == null) {
	            return;
	        }
	        if (!mCurrentFloor.showUserLocation()) {
	            checkRegionWithBeacons(activity, false);
	        }
	    }

	    private boolean isRegionInRange(IndoorRegion region) {
	        // Related beacon ids are resolved through the current floor's map, so beacons of other
	        // floors never count.
	        for (int id : region.getRelatedBeacons()) {
	            GuideBeacon beacon = mBeacons.get(id);
	            if (BeaconFilter.isBeaconInRange(beacon)) {
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Implemented by the host context: supplies the guide in onAttach and receives floor and
	     * region changes.
	     */
	    public interface IndoorGuideCallback {
	        IndoorGuide getGuide();

	        void onFloorActivated(IndoorFloor floor);

	        void onRegionActivated(int index, boolean silentMode, boolean ignoreFutureRegion);
	    }

	    /**
	     * Posted on the EventBus each time a location update confirms the user is still in the
	     * current region.
	     */
	    public static final class RegionActivatedEvent {
	        public final int index;

	        RegionActivatedEvent(int index) {
	            this.index = index;
	        }
	    }

	    /**
	     * Common surface of the map and list views; implementations must also be Views, because
	     * the fragment casts them when adding or removing them.
	     */
	    public interface FloorPlanView {
	        void setFloor(IndoorFloor floor);

	        void setActiveRegion(int index);

	        void setCurrentPosition(double x, double y);

	        void setWayFinding(Collection<WayNode> nodes);

	        void invalidate();

	        void setRegionClickListener(RegionClickListener listener);

	        void onPause();

	        void onResume();
	    }

	    public interface RegionClickListener {
	        void onRegionClicked(int index);
	    }

	    /**
	     * Holds the fragment weakly, so a queued delayed message does not keep it reachable.
	     */
	    static final class DelayedHandler extends Handler {
	        static final int MSG_FLOOR_ACTIVATED_MANUALLY = 0;
	        private WeakReference<FloorPlanFrag> mFloorPlanFrag;

	        public DelayedHandler(FloorPlanFrag frag) {
	            mFloorPlanFrag = new WeakReference<FloorPlanFrag>(frag);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            FloorPlanFrag frag;
	            IndoorFloor currentFloor;

	            switch (msg.what) {
	                case MSG_FLOOR_ACTIVATED_MANUALLY:
	                    frag = mFloorPlanFrag.get();
	                    if (frag != null && !frag.isDetached()) {
	                        currentFloor = frag.mFloorActivator.getCurrent();
	                        frag.setFloorInternal(currentFloor, true);
	                    }
	                    break;
	            }
	        }
	    }

	    /**
	     * Debounces value changes: a new value becomes current after being passed maxPendingTime
	     * times in a row, or at once when activated silently. Pending values are compared by
	     * reference, the current value also by equals.
	     */
	    static final class DelayedActivator<T> {
	        private final int mMaxPendingTime;
	        private final T mDefaultValue;

	        private T mCurrent;
	        private T mPending;
	        private int mPendingTime;

	        public DelayedActivator(int maxPendingTime, T defaultValue) {
	            mMaxPendingTime = maxPendingTime;
	            mDefaultValue = defaultValue;
	            reset();
	        }

	        /**
	         * Current and pending go back to the default with no count.
	         */
	        public void reset() {
	            mPending = mCurrent = mDefaultValue;
	            mPendingTime = 0;
	        }

	        /**
	         * Returns true only when the current value changes. Repeating the current value clears
	         * any pending one. Example with max 2: current A, activate(B) makes B pending with
	         * count 1 and returns false; activate(B) reaches 2, makes B current and returns true.
	         * A different value in between restarts the count at 1, and because the count is only
	         * checked on a repeat, even a max of 1 needs two calls.
	         */
	        public boolean activate(T newValue, boolean silentActive) {
	            if (mCurrent == newValue || (mCurrent != null && mCurrent.equals(newValue))) {
	                mCurrent = newValue;
	                mPending = newValue;
	                mPendingTime = 0;
	                return false;
	            } else if (silentActive) {
	                mCurrent = newValue;
	                mPending = newValue;
	                mPendingTime = 0;
	                return true;
	            } else {
	                if (mPending == newValue) {
	                    mPendingTime ++;
	                    if (mPendingTime >= mMaxPendingTime) {
	                        mCurrent = newValue;
	                        mPending = newValue;
	                        mPendingTime = 0;
	                        return true;
	                    }
	                } else {
	                    mPending = newValue;
	                    mPendingTime = 1;
	                }
	                return false;
	            }
	        }

	        public T getCurrent() {
	            return mCurrent;
	        }

	        public T getPending() {
	            return mPending;
	        }
	    }

}
