/*
 * Runs at launch, signs in again with the credentials saved by SharedPreferenceHelper and decides
 * where the app goes next. downloadData queues the request, and its callback reads the body on
 * OkHttp's thread. On the UI thread it fills the Services, User and Settings holders in
 * StaticContext and routes by account state: to the login screen, the main screen or an
 * expired-account dialog. Every failure path shows a dialog whose Retry button calls downloadData
 * again and whose other button finishes the activity.
 */
package com.rensavio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.Activities.LoginActivity;
import com.rensavio.Activities.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The content view is set first, so the splash layout is visible while the request runs.
        downloadData();
    }

    void downloadData() {
        // When nothing is saved, the default is sent and the server's reply decides whether the
        // login screen opens.
        String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
        String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
        HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(this, username, password)).enqueue(getServerDataCallback());
    }

    private Callback getServerDataCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    DialogTools.showError(SplashScreen.this, "Unable to connect to the server", "Retry", (dialog, which) -> {
                        downloadData();
                    }, "Cancel", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    }, false);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Unlike the login screen, this path does not check the status code; any body
                    // that holds the three objects is accepted.
                    String ServerData = response.body().string();

                    runOnUiThread(() -> {
                        try {
                            JSONObject Json = new JSONObject(ServerData);
                            // All three sections must be present objects. A missing one throws
                            // into the parse-error dialog before any routing, and any holder
                            // assigned earlier stays assigned.
                            StaticContext.Services = Json.getJSONObject("Services");
                            StaticContext.User = Json.getJSONObject("User");
                            StaticContext.Settings = Json.getJSONObject("Settings");
                            HttpService.AUTH_STATE authState = HttpService.getUserState(StaticContext.User);

                            switch (authState) {
                                case WRONG:
                                    showLoginActivity();
                                    break;
                                case OK:
                                    showMainActivity();
                                    break;
                                case EXPIRED:
                                    showExpired();
                                    break;
                            }
                        } catch (Exception ex) {
                            DialogTools.showError(SplashScreen.this, "Unable to parse server data!", "Retry", (dialog, which) -> {
                                downloadData();
                            }, "Exit", (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            }, false);
                        }
                    });
                } catch (Exception e) {
                    // Reached when reading the body fails, for example when there is no body or
                    // the connection drops mid-read.
                    runOnUiThread(() -> {
                        DialogTools.showError(SplashScreen.this, "Invalid server data!", "Retry", (dialog, which) -> {
                            downloadData();
                        }, "Exit", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }, false);
                    });
                }
            }
        };
    }

    private void showExpired() {
        // Not cancelable and has only a positive button, so the user's one way on is the shop
        // action followed by the login screen.
        AlertDialog dialogBox = new AlertDialog.Builder(this, R.style.VPNApplicationProgressDialog)
                .setTitle("Account Error!")
                .setCancelable(false)
                .setMessage("Your account has expired!")
                .setPositiveButton("Recharge", (dialog, which) -> {
                    HttpService.performAction(this, "ShopUrl");
                    dialog.dismiss();
                    showLoginActivity();
                })
                .create();

        // Skipped while finishing, so no window is shown for an activity that is closing.
        if (!isFinishing()) dialogBox.show();
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task leaves the main screen as the only activity in it; finish also ends
        // this splash screen explicitly.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
