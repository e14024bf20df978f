/*
 * Decides when to offer an app-store review prompt during a tour and records the outcome in the
 * default SharedPreferences. An instance loads the station ids already finished for its tour and
 * subtracts them from the tour's stations. Each finished station is saved, and when none remain,
 * or the tour is reported finished, the dialog is requested. Requests made while paused wait for
 * onResume, so the host must forward its onPause and onResume calls. The dialog marks the review
 * done when the rate button is pressed, and on any dismissal it clears the tour's saved station
 * list.
 */
package com.cynovik.guide.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.crashlytics.android.Crashlytics;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppReviewUtil {
    /**
     * Review prompt shown as a fragment so the support FragmentManager owns its lifecycle.
     */
    public static class AppReviewDialog extends DialogFragment {
        private static final String ARG_TOUR_ID = "arg_tour_id";

        /**
         * The tour id travels in the arguments bundle, so it is still available in onDismiss after
         * the fragment is recreated.
         */
        public static AppReviewDialog newInstance(@NonNull String tourId) {
            AppReviewDialog appReviewDialog = new AppReviewDialog();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_TOUR_ID, tourId);
            appReviewDialog.setArguments(bundle);
            return appReviewDialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_app_review);
            builder.setMessage(R.string.dialog_message_app_review);
            builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store listing; with no app to handle the market URI, the exception
                    // is logged instead of crashing.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.cynovik.guide.friend"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Crashlytics.logException(ex);
                    }
                    // The review counts as done even when the store could not be opened, so the
                    // prompt is not offered again.
                    AppReviewUtil.setAppReviewDone(getActivity());
                }
            });
            // A null listener only dismisses; onDismiss still runs and clears the tour's stations.
            builder.setNegativeButton(R.string.later, null);

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Runs for rate, later and cancel alike, so the next instance for this tour starts
            // with every station remaining; it relies on the arguments set by newInstance.
            removeAppReviewStationsForTour(requireContext(), getArguments().getString(ARG_TOUR_ID));
        }
    }

    private static final String PREF_APP_REVIEW_DONE = "app_review_done";
    /**
     * Prefix to which the tour id is appended, giving one saved set per tour.
     */
    private static final String PREF_APP_REVIEW_USE_IDS = "app_review_use_ids_";

    /**
     * Ids saved as finished for this tour; it may also hold ids not in the current station list.
     */
    private Set<String> mUsedIds;
    /**
     * Stations not yet finished; null when built without station ids, which turns
     * setStationFinished into a no-op.
     */
    private Set<String> mRemainingIds;
    private String mTourId;
    private SharedPreferences mPreferences;
    private FragmentActivity mContext;
    /**
     * Starts paused, so any request before the first onResume is deferred.
     */
    private volatile boolean mPaused = true;
    private volatile boolean mShouldShowDialog = false;


    public AppReviewUtil(FragmentActivity context, String tourId, String[] stationIds) {
        if (!BuildConfig.SHOW_APP_REVIEW) {
            return;
        }
        this.mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mTourId = tourId;
        // Example: stations {a, b, c} with {a} saved gives remaining {b, c}.
        if (stationIds != null) {
            // copy, the set returned by SharedPreferences must not be modified
            mUsedIds = new HashSet<>(mPreferences.getStringSet(PREF_APP_REVIEW_USE_IDS + mTourId, new HashSet<String>()));
            mRemainingIds = new HashSet<>(Arrays.asList(stationIds));
            for (String stationId : mUsedIds) {
                mRemainingIds.remove(stationId);
            }
        }
    }

    public AppReviewUtil(FragmentActivity context, String tourId) {
        this(context, tourId, null);
    }

    public void setStationFinished(String stationId) {
        if (!BuildConfig.SHOW_APP_REVIEW) {
            return;
        }

        if (mRemainingIds != null) {
            mRemainingIds.remove(stationId);
            mUsedIds.add(stationId);
            // The whole set is rewritten each time; apply writes asynchronously.
            mPreferences.edit().putStringSet(PREF_APP_REVIEW_USE_IDS + mTourId, mUsedIds).apply();

            // Once the set is empty, any later call for a station requests the dialog again; only
            // isAppReviewDone stops repeats.
            if (mRemainingIds.size() == 0) {
                showAppReviewDialog();
            }
        }
    }

    public void setTourFinished() {
        if (!BuildConfig.SHOW_APP_REVIEW) {
            return;
        }

        showAppReviewDialog();
    }

    public static boolean isAppReviewDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_APP_REVIEW_DONE, false);
    }

    public void showAppReviewDialog() {
        if (!isAppReviewDone(mContext)) {
            // While paused, showing a fragment is deferred by setting the flag for onResume.
            if (mPaused) {
                mShouldShowDialog = true;
            } else {
                AppReviewDialog dialog = AppReviewDialog.newInstance(mTourId);
                dialog.show(mContext.getSupportFragmentManager(), "app_review_dialog");
            }
        }
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
        // mPaused is already false here, so showAppReviewDialog shows the dialog directly before
        // the flag is cleared.
        if (mShouldShowDialog) {
            showAppReviewDialog();
            mShouldShowDialog = false;
        }
    }

    public static void setAppReviewDone(@NonNull Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_APP_REVIEW_DONE, true).apply();
    }

    public static void removeAppReviewStationsForTour(@NonNull Context context, @NonNull String tourId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_APP_REVIEW_USE_IDS + tourId).apply();
    }
}
