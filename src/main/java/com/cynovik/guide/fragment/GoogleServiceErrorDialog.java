/*
 * Shows Google Play services' own error dialog for an error code and request code carried in the
 * fragment arguments. The dialog content and any resolution step come from GoogleApiAvailability.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleServiceErrorDialog extends DialogFragment {
    public static GoogleServiceErrorDialog getInstance(int errorCode, int requestCode) {
        GoogleServiceErrorDialog dialog = new GoogleServiceErrorDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateDialog.
        args.putInt("error_code", errorCode);
        args.putInt("request_code", requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int errorCode = getArguments().getInt("error_code");
        int requestCode = getArguments().getInt("request_code");
        // This fragment is passed as the cancel listener, so DialogFragment's own cancel handling
        // runs when the user backs out.
        return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, requestCode, this);
    }
}
