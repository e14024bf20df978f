/*
 * Shows a non-cancelable error dialog whose message depends on whether a network is active when
 * the dialog is created. Its arguments hold two optional settings: whether to finish the host
 * activity on dismiss, and a string resource for the no-network message. newInstance sets the
 * first setting. setNoNetworkErrorMessage adds the second, creating the bundle when the dialog was
 * built with the plain constructor.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.cynovik.guide.R;

public class NetworkErrorDialog extends DialogFragment {
    private static final String TAG = NetworkErrorDialog.class.getSimpleName();
    private static final String FINISH_ACTIVITY = "finish_activity";
    private static final String KEY_ERROR_MESSAGE = "error_message_string";

    public static NetworkErrorDialog newInstance(boolean isFinishedActivity) {
        NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FINISH_ACTIVITY, isFinishedActivity);
        networkErrorDialog.setArguments(bundle);
        return networkErrorDialog;
    }

    /**
     * Because the dialog is non-cancelable, the back key and outside taps do not close it, so only
     * the OK button dismisses it.
     */
    public NetworkErrorDialog() {
        setCancelable(false);
    }

    /**
     * Returns this so calls can be chained. Call it before the dialog is shown, because
     * onCreateDialog reads the value.
     */
    public NetworkErrorDialog setNoNetworkErrorMessage(@StringRes int stringId){
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putInt(KEY_ERROR_MESSAGE, stringId);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
        builder.setTitle(R.string.dialog_network_error_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means there is no connection. A network that is still connecting
        // counts as connected and gets the generic error message.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            builder.setMessage(R.string.dialog_network_error_message);
        } else {
            if (getArguments() == null) {
                builder.setMessage(R.string.dialog_no_network_to_download_error_message);
            } else {
                // Falls back to the download message when the key was never set, for example with
                // a bundle from newInstance(true) and no setNoNetworkErrorMessage call.
                builder.setMessage(getArguments().getInt(KEY_ERROR_MESSAGE, R.string.dialog_no_network_to_download_error_message));
            }
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Finishes the host only when asked to. The plain constructor leaves the arguments null,
        // so those dialogs never finish the activity.
        if (getArguments() != null
                && getArguments().getBoolean(FINISH_ACTIVITY, false)
                && activity != null) {
            activity.finish();
        }
    }
}
