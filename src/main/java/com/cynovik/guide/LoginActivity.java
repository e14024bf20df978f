package com.cynovik.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cynovik.guide.game.Settings;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.apache.commons.lang3.StringUtils;

/**
 * Logs the user in, or registers them, with a name and an email. The server's user id is kept as
 * Settings.userId, with the name as nickname and the email; the screen then closes.
 */
public class LoginActivity extends BaseNavUpActivity {
    private Disposable mDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login);
        setContentView(R.layout.activity_login);

        final EditText name = findViewById(R.id.login_name);
        final EditText email = findViewById(R.id.login_email);
        final View button = findViewById(R.id.btn_login);
        final View progress = findViewById(R.id.login_progress);
        name.setText(Settings.getInstance().getNickName());
        email.setText(Settings.getInstance().getEmail());

        button.setOnClickListener(v -> {
            final String userName = name.getText().toString().trim();
            final String userEmail = email.getText().toString().trim();
            if (StringUtils.isBlank(userName)) {
                name.setError(getString(R.string.login_name_missing));
                return;
            }
            if (StringUtils.isBlank(userEmail)) {
                email.setError(getString(R.string.login_email_missing));
                return;
            }
            button.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            mDisposable = LfyMaster.getInstance().getGameManager().loginOrRegister(userName, userEmail)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(userId -> {
                        Settings.getInstance().setUserId(userId);
                        Settings.getInstance().setNickName(userName);
                        Settings.getInstance().setEmail(userEmail);
                        finish();
                    }, e -> {
                        e.printStackTrace();
                        button.setEnabled(true);
                        progress.setVisibility(View.GONE);
                        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    protected void navUpInternal() {
        finish();
    }
}
