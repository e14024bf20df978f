package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.cynovik.guide.R;

public class StorageFullDialog extends DialogFragment {
    private static final String TAG = "StorageFullDialog";
    private static final String FINISH_ACTIVITY = "finish_activity";

    public static StorageFullDialog newInstance(boolean finishActivity) {
        StorageFullDialog dialog = new StorageFullDialog();

        // Kept in the arguments Bundle so the flag survives the fragment being recreated.
        Bundle arguments = new Bundle();
        arguments.putBoolean(FINISH_ACTIVITY, finishActivity);
        dialog.setArguments(arguments);

        return dialog;
    }

    public StorageFullDialog() {
        // Not cancelable, so back presses and outside touches cannot dismiss it; the OK button is
        // the way out.
        this.setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());

        builder.setTitle(R.string.dialog_title_storage_full);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StorageFullDialog.this.dismiss();
            }
        });

        builder.setMessage(R.string.dialog_message_storage_full);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Arguments are null when built without newInstance; the activity then stays open, as it
        // does for false. Only a dismissal while the dialog is in use (OK) finishes it; the teardown
        // of a rotation dismisses it too, once this fragment is no longer resumed.
        if (isResumed() && getArguments() != null && getArguments().getBoolean(FINISH_ACTIVITY, false)) {
            getActivity().finish();
        }
    }
}
