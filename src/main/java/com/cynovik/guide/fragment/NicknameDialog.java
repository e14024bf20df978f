/*
 * Asks for a nickname, and optionally an email, before entering a game, with the form built in
 * code inside a MaterialDialog. The host activity must implement NicknameCallback. onAttach casts
 * it, and onCreateDialog asks it for the default values, whether to lock the name, whether to ask
 * for email and whether solo play is offered. Auto dismiss is off, so the dialog closes only when
 * the handler dismisses it. The negative button reports a cancel. Positive and neutral report the
 * entered values only when the name is not blank, so a blank name keeps the dialog open.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;

import org.apache.commons.lang3.StringUtils;

public final class NicknameDialog extends DialogFragment {
    /**
     * Set in onAttach from the host and used by every other method.
     */
    private NicknameCallback mCallback;

    public NicknameDialog() {
        setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement NicknameCallback.
        mCallback = (NicknameCallback) context;
    }

    private CharSequence getMessage() {
        // When email is requested, the disclaimer goes on a new line only if it is not blank; a
        // disclaimer of "   " leaves just the prompt. getDisclaimer is called twice, once for the
        // check and once for the text.
        String message = getString(mCallback.shouldAskForEmail() ? R.string.enter_name_and_email : R.string.dialog_title_enter_name);
        if (mCallback.shouldAskForEmail() && StringUtils.isNotBlank(mCallback.getDisclaimer(this))) {
            message += "\n" + mCallback.getDisclaimer(this);
        }

        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        //build dialog content
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelOffset(R.dimen.md_dialog_frame_margin);
        content.setPadding(padding, 0, padding, 0);

        TextView emailHint = new TextView(getActivity());
        emailHint.setText(getMessage());
        emailHint.setGravity(Gravity.CENTER_HORIZONTAL);
        // Index 0 puts the prompt above the inputs added after it.
        content.addView(emailHint, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText nameInput = new EditText(getActivity());
        nameInput.setHint(R.string.dialog_title_enter_name);
        nameInput.setText(mCallback.getNickName());
        nameInput.setGravity(Gravity.CENTER_HORIZONTAL);
        // A disabled name field still holds its preset text, so a locked nickname can pass the
        // blank check when the callback supplied one.
        if (mCallback.shouldDisableNickname()) {
            nameInput.setEnabled(false);
        }
        content.addView(nameInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // Null when no email is requested. The click handler checks for null before reading it.
        final EditText mailInput;
        if (mCallback.shouldAskForEmail()) {
            mailInput = new EditText(getActivity());
            mailInput.setText(mCallback.getEmail());
            mailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mailInput.setGravity(Gravity.CENTER_HORIZONTAL);
            mailInput.setHint(R.string.dialog_title_enter_email);
            content.addView(mailInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            mailInput = null;
        }

        // With autoDismiss off, the handler can keep the dialog open on a blank name, and each
        // finishing path calls dismiss itself.
        builder
            .title(R.string.enter_game)
            .autoDismiss(false)
            .customView(content, false)
            .negativeText(R.string.cancel)
            .positiveText(R.string.ok);

        // The solo button needs both the build flag and the callback's consent.
        if (BuildConfig.ENABLE_PLAY_SOLO && mCallback.canPlaySolo()) {
            builder.neutralText(R.string.play_game_solo);
        }

        builder.onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The negative button cancels whatever the input. For the other buttons, the
                // neutral one is reported as playSolo true, and email is null when there is no
                // email field.
                if (which == DialogAction.NEGATIVE) {
                    mCallback.onCancel(NicknameDialog.this);
                    dialog.dismiss();
                } else {
                    String name = nameInput.getText().toString();

                    if (StringUtils.isNotBlank(name)) {
                        final String email = mailInput != null ? mailInput.getText().toString() : null;
                        mCallback.onEnterNickName(NicknameDialog.this, name, email, which == DialogAction.NEUTRAL);
                        dialog.dismiss();
                    }
                }
            }
        });
        return builder.build();
    }

    /**
     * Implemented by the hosting activity. getDisclaimer receives the dialog asking for the
     * disclaimer.
     */
    public interface NicknameCallback {
        String getNickName();
        String getEmail();
        String getDisclaimer(NicknameDialog dialog);
        boolean shouldDisableNickname();
        boolean shouldAskForEmail();
        boolean canPlaySolo();
        void onEnterNickName(NicknameDialog nicknameDialog, String name, String email, boolean playSolo);
        void onCancel(NicknameDialog nicknameDialog);
    }
}
