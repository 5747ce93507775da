/*
 * Signs a user in against the server and routes them by the account state the server returns. A
 * tap on the login button checks that both fields are filled, then queues an authenticate request.
 * Its callback comes from onUserCallback, which also raises the shared spinner. The callback runs
 * off the UI thread and reads the body there, then posts parsing, dialogs and navigation back to
 * the UI thread. Only an OK state stores the credentials and opens the main screen; the two text
 * links hand named actions to HttpService.
 */
package com.rensavio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {
    EditText mUsername;
    EditText mPassword;
    /**
     * Built lazily on the first login attempt and reused after that; onDestroy sets it to null, so
     * a later showLoading would build a new one.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView txtForgetPassword = findViewById(R.id.txtForgetPassword);
        Button btnLogin = findViewById(R.id.btnDisconnect);
        TextView txtBuyAccount = findViewById(R.id.txtBuyAccount);
        mUsername = findViewById(R.id.txtUsername);
        mPassword = findViewById(R.id.txtPassword);

        btnLogin.setOnClickListener(view -> {
            String username = mUsername.getText().toString();
            String password = mPassword.getText().toString();

            // Empty fields stop here, before any request is made or the spinner is shown.
            if (username.equals("") || password.equals("")) {
                onError("Please enter your username/password");
                mUsername.requestFocus();
                return;
            }

            // Calling onUserCallback shows the spinner as a side effect, so it appears before the
            // request is queued; enqueue then runs the call on OkHttp's own threads.
            HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(this, username, password))
                    .enqueue(onUserCallback());
        });

        txtBuyAccount.setOnClickListener(v -> {
            HttpService.performAction(this, "ShopUrl");
        });

        txtForgetPassword.setOnClickListener(view -> {
            HttpService.performAction(this, "ChangePasswordUrl");
        });
    }

    private Callback onUserCallback() {
        showLoading();
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    hideLoading();
                    onError("Unable to connect to the server");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read on the network thread first. A code other than 200 then
                    // throws into the outer catch, which reports an invalid response instead of
                    // trying to parse the body.
                    String ServerData = response.body().string();

                    if (response.code() != 200)
                        throw new Exception();

                    runOnUiThread(() -> {
                        try {
                            hideLoading();
                            JSONObject json = new JSONObject(ServerData);
                            // A 200 body without a User object is treated as wrong credentials
                            // rather than as a parse error.
                            if (!json.has("User")) {
                                onError("Invalid Username/Password");
                                mUsername.requestFocus();
                                return;
                            }
                            // Stored in the shared static holder before the state is checked, so
                            // it is set even when the account turns out to be locked, wrong or
                            // expired.
                            StaticContext.User = json.getJSONObject("User");
                            HttpService.AUTH_STATE authState = HttpService.getUserState(StaticContext.User);

                            switch (authState) {
                                case LOCKED:
                                    // The Unlock button hands the "SecurityLocked" action to
                                    // HttpService; nothing is saved and this screen stays open.
                                    DialogTools.showError(LoginActivity.this, "Your account has been locked for security reasons.", "Unlock", (dialog, which) -> {
                                        HttpService.performAction(LoginActivity.this, "SecurityLocked");
                                    }, true);
                                    break;
                                case OK:
                                    // The fields are read again at this point, so what gets saved
                                    // is their current text, which may differ from what was sent
                                    // if the user edited them while the request ran.
                                    SharedPreferenceHelper.setLoggedIn(LoginActivity.this, mUsername.getText().toString(), mPassword.getText().toString());
                                    showMainActivity();
                                    break;
                                case WRONG:
                                    onError("Invalid Username/Password");
                                    break;
                                case EXPIRED:
                                    // Recharge hands the shop action to HttpService; Cancel only
                                    // closes the dialog and leaves the user on this screen.
                                    new AlertDialog.Builder(LoginActivity.this, R.style.VPNApplicationProgress)
                                            .setMessage("Your account has expired")
                                            .setPositiveButton("Recharge", (dialog, which) -> HttpService.performAction(LoginActivity.this, "ShopUrl"))
                                            .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                                            .create().show();
                                    break;
                            }
                        } catch (Exception ex) {
                            // Catches malformed JSON and a User value that is not an object; the
                            // spinner was already hidden at the top of this block.
                            onError("Invalid server data");
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        hideLoading();
                        onError("Invalid server response");
                    });
                }
            }
        };
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void onError(String errorMessage) {
        DialogTools.showError(this, errorMessage, true);
    }

    private void showLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.VPNApplicationProgress);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Loading");
            mProgressDialog.setCancelable(false);
        }

        // Skipped while the activity is finishing, so no window is shown for an activity that is
        // going away.
        if (!isFinishing()) mProgressDialog.show();
    }

    private void hideLoading() {
        // Null until showLoading has run at least once; also skipped while the activity is
        // finishing.
        if (mProgressDialog != null && !isFinishing())
            mProgressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed here so the dialog window does not outlive the activity while a request is
        // still pending.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }
}
