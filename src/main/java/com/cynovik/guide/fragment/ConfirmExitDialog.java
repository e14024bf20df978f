/*
 * Asks for a yes or no answer and finishes the host activity on yes. The title is a string
 * resource id stored in the arguments by setTitle; without one, R.string.exit_confirm is used.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.R;

public class ConfirmExitDialog extends DialogFragment
        implements MaterialDialog.SingleButtonCallback {

    private static final String ARG_TITLE = "arg_title";

    /**
     * Creates the arguments bundle when missing and returns this, so the call can be chained after
     * construction.
     */
    public ConfirmExitDialog setTitle(int title) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(ARG_TITLE, title);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // Falls back to exit_confirm both when there are no arguments and when the title key is
        // absent.
        builder.title(getArguments() != null ? getArguments().getInt(ARG_TITLE, R.string.exit_confirm) : R.string.exit_confirm);
        builder.positiveText(R.string.yes);
        builder.negativeText(R.string.no);

        builder.onPositive(this);

        return builder.build();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Only the positive button finishes the activity; the negative button just dismisses the
        // dialog.
        if (which == DialogAction.POSITIVE) {
            getActivity().finish();
        }
    }
}
