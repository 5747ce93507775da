package com.rensavio.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import tc.t_2;
import tc.v_2;

import helpers.ApiClient;
import helpers.Settings;

import callbacks.LoginCallback;

import xc.d_2;

public class WatchGuard extends Service {
    public Timer retryTimer = new Timer();


    // Reads the stored credentials and sends the login request asynchronously.
    public static void login(WatchGuard watchGuard) {
        String username = Settings.getString(watchGuard, "USERNAME", "");
        String password = Settings.getString(watchGuard, "PASSWORD", "");

        t_2 myOkHttpClient = ApiClient.getHttpClient();
        v_2 myLoginRequest =
                ApiClient.createLoginRequest(
                        watchGuard,
                        username,
                        password
                );
        myOkHttpClient.getClass();
        d_2 realCall = new d_2(myOkHttpClient, myLoginRequest, false);
        realCall.e(new LoginCallback(watchGuard));
    }

    public final void scheduleRetry() {
        try {
            retryTimer.cancel();
        } catch (Exception ignored) {
        }
        // A cancelled Timer rejects new tasks, so a fresh one is needed; cancelling first drops
        // any retry still pending.
        retryTimer = new Timer();
        // The login attempt runs 3000 ms (3 seconds) later on the timer's thread.
        retryTimer.schedule(new ReconnectTask(), 3000);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        scheduleRetry();
        // If the system kills the service, it restarts it and calls this again, which schedules a
        // new attempt.
        return START_STICKY;
    }

    public final class ReconnectTask extends TimerTask {
        @Override
        public final void run() {
            try {
                login(WatchGuard.this);
            } catch (Exception ignored) {
                scheduleRetry();
            }
        }
    }
}
