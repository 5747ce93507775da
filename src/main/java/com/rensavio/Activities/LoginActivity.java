/*
 * Collects a username and password, sends them with HttpService's authentication request, and
 * handles the JSON reply on the UI thread. A reply with a User object is stored in StaticContext
 * and classified by HttpService.getUserState: OK saves the credentials and opens MainActivity,
 * while expired, wrong or locked accounts get dialogs. A single progress dialog is shown when a
 * request starts, and every reply, failure or parse-error path hides it.
 */
package com.rensavio.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.DialogTools;
import com.rensavio.HttpService;
import com.rensavio.R;
import com.rensavio.SharedPreferenceHelper;
import com.rensavio.StaticContext;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText mUsername;
    EditText mPassword;
    ProgressDialog mProgressDialog;
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView fp = findViewById(R.id.txtForgetPassword);

        Button btnLogin = findViewById(R.id.btnDisconnect);
        TextView buy = findViewById(R.id.txtBuyAccount);
        mUsername = findViewById(R.id.txtUsername);
        mPassword = findViewById(R.id.txtPassword);

        // Empty fields stop here without a request; otherwise the call is queued asynchronously
        // with a callback from onUserCallback.
        btnLogin.setOnClickListener(view -> {
            String username = mUsername.getText().toString(), password = mPassword.getText().toString();
            if(username.equals("") || password.equals("")) {
                onError("Please enter your username/password");
                mUsername.requestFocus();
                return;
            }

            HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(this,username,password)).enqueue(onUserCallback());
        });
        buy.setOnClickListener(view -> HttpService.performAction(this,"ShopUrl"));
        fp.setOnClickListener(view -> HttpService.performAction(this,"ChangePasswordUrl"));
    }
    /**
     * Building the callback also shows the spinner, so each login attempt opens it just before the
     * call is enqueued.
     */
    private Callback onUserCallback(){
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
                    // The body is read on the callback thread before switching threads; a non-200
                    // code throws on purpose to reach the outer catch, which reports an invalid
                    // response.
                    final String data = response.body().string();
                    if (response.code() == 200 ) {
                        runOnUiThread(() -> {
                            try {
                                hideLoading();
                                HttpService.AUTH_STATE authState;
                                final JSONObject dataJson = new JSONObject(data);
                                // A 200 reply without a User key counts as rejected credentials;
                                // malformed JSON falls into the inner catch as invalid server
                                // data.
                                if (dataJson.has("User")) {
                                    StaticContext.User = dataJson.getJSONObject("User");
                                    authState = HttpService.getUserState(StaticContext.User);
                                    switch (authState) {
                                        case OK:
                                            // The saved credentials are read from the fields again
                                            // when the reply arrives, not taken from the values
                                            // that were sent.
                                            SharedPreferenceHelper.setLoggedIn(LoginActivity.this,mUsername.getText().toString(),mPassword.getText().toString());
                                            showMainActivity();
                                            break;
                                        // Expired and wrong accounts share one dialog; its
                                        // positive button opens the same shop action as the buy
                                        // link.
                                        case EXPIRED:
                                        case WRONG:
                                            new AlertDialog.Builder(LoginActivity.this,R.style.VPNApplicationProgress).setMessage("نام کاربری یا کلمه عبور اشتباه وارد شده است\nیا اعتبار اشتراک شما به پایان رسیده است")
                                                    .setPositiveButton("خرید اشتراک جدید", (dialogInterface, i) -> HttpService.performAction(LoginActivity.this,"ShopUrl")).setNegativeButton("بستن", (dialogInterface, i) -> dialogInterface.dismiss()).create().show();
                                            break;
                                        case LOCKED:
                                            // The locked case shows an error dialog whose button
                                            // listener is empty.
                                            DialogTools.showError(LoginActivity.this, "اکانت شما مسدود شده است !", "به دلیل عدم رعایت تعداد استفاده مجاز  از اکانت ، نام کاربری شما به طور موقت مسدود شد. این انسداد تا ۸ ساعت دیگر برداشته خواهد شد.", "بستن", (dialogInterface, i) -> {
                                            }, true);
                                            break;
                                    }
                                } else {
                                    onError("Invalid Username/Password");
                                    mUsername.requestFocus();
                                }
                            } catch (Exception je) {
                                onError("Invalid server data");
                            }
                        });
                    } else {
                        throw new Exception();
                    }
                } catch (Exception ignored){
                    runOnUiThread(() -> {
                        hideLoading();
                        onError("Invalid server response");
                    });
                }
            }
        };
    }
    /**
     * Opens MainActivity on top of a cleared stack; this activity does not call finish.
     */
    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    private void onError(String message){
        DialogTools.showError(this,message,true);
    }
    /**
     * The dialog is created once and reused on later attempts, and is not shown while the activity
     * is finishing.
     */
    private void showLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this,R.style.VPNApplicationProgress);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Loading");
            mProgressDialog.setCancelable(false);
        }

        if (!LoginActivity.this.isFinishing())
            mProgressDialog.show();
    }
    private void hideLoading() {
        if (mProgressDialog != null && !LoginActivity.this.isFinishing())
            mProgressDialog.dismiss();
    }
    /**
     * Dismisses a dialog that is still open so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }
}
