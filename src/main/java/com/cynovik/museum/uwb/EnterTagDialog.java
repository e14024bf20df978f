/*
 * Shows a non-cancellable dialog in which the user edits a numeric tag, prefilled from the host
 * activity, and reports the result back. The host activity must implement EnterTagCallback,
 * because onAttach casts the context to it. onCreateDialog reads the current tag from the host,
 * and OK or Cancel call back into it. The OK handler is replaced in onStart so that invalid input
 * leaves the dialog open instead of closing it.
 */
package com.cynovik.museum.uwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.cynovik.guide.R;

import org.apache.commons.lang3.StringUtils;

public final class EnterTagDialog extends DialogFragment {
    private EditText mTagInput;
    private EnterTagCallback mCallback;

    public interface EnterTagCallback {
        int getTag();

        void onEnterTag(EnterTagDialog dialog, int tag);

        void onCancel(EnterTagDialog dialog);
    }

    public EnterTagDialog() {
        setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback makes this cast throw ClassCastException.
        mCallback = (EnterTagCallback) context;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // The button exists once the dialog is shown in super.onStart. Replacing its listener
            // here stops AlertDialog from dismissing on OK by itself.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inputTag = mTagInput.getText().toString();
                    // Only non-empty, all-digit text is accepted, so a minus sign is rejected.
                    // Anything else does nothing and the dialog stays open.
                    if (StringUtils.isNotEmpty(inputTag) && StringUtils.isNumeric(inputTag)) {
                        int tag;
                        try {
                            tag = Integer.parseInt(inputTag);
                        } catch (NumberFormatException e) {
                            // too large for an int
                            return;
                        }
                        mCallback.onEnterTag(EnterTagDialog.this, tag);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mTagInput = new EditText(getActivity());
        mTagInput.setText(String.valueOf(mCallback.getTag()));
        mTagInput.setGravity(Gravity.CENTER_HORIZONTAL);
        mTagInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setTitle(R.string.dialog_title_location_tag)
                .setMessage(R.string.dialog_message_location_tag)
                .setView(mTagInput)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mCallback.onCancel(EnterTagDialog.this);
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            // The real handler is attached in onStart.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The input view is dropped on dismiss, and onCreateDialog builds a new one.
        mTagInput = null;
    }
}
