/*
 * Asks for a password in a simple dialog. A correct entry opens ConfigActivity; any other entry
 * shows a short "Wrong Password" toast. Either way, the positive button closes the dialog.
 */
package com.cynovik.museum.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.cynovik.guide.R;
import com.cynovik.museum.ConfigActivity;

public final class PasswordDialog extends DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    final EditText password = new EditText(getActivity());
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Password");
    builder.setView(password);
    // A null listener makes Cancel just close the dialog.
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            String text = password.getText().toString();
            // The text must match exactly, with no trimming, so stray spaces count as wrong.
            if ("2009".equals(text)) {
              startActivity(new Intent(getActivity(), ConfigActivity.class));
            } else {
              Toast.makeText(getActivity(), "Wrong Password", Toast.LENGTH_SHORT).show();
            }
          }
        });
    // Create the AlertDialog object and return it
    return builder.create();
  }
}
