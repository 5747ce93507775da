/*
 * Keeps retrying a login from a background Android service. Each start schedules a ReconnectTask
 * three seconds later on retryTimer. The task reads the stored username and password and enqueues
 * an authentication request handled by LoginCallback. If that setup throws, the task schedules
 * another attempt. retryTimer is replaced on each schedule and cancelled when the service is
 * destroyed.
 */
package com.rensavio.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import com.rensavio.HttpService;
import com.rensavio.SharedPreferenceHelper;

import callbacks.LoginCallback;

public class WatchGuard extends Service {
    public Timer retryTimer = new Timer();


    // Reads the stored credentials and sends the login request asynchronously.
    public static void login(WatchGuard watchGuard) {
        // Missing values default to empty strings, and the request is still sent.
        String username = SharedPreferenceHelper.getSharedPreferenceString(watchGuard, "USERNAME", "");
        String password = SharedPreferenceHelper.getSharedPreferenceString(watchGuard, "PASSWORD", "");

        // Enqueueing returns at once, so the login outcome reaches only LoginCallback, not this
        // method.
        HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(watchGuard, username, password)).enqueue(new LoginCallback(watchGuard));
    }

    public final void scheduleRetry() {
        try {
            // A cancelled Timer cannot accept new tasks, so a fresh one follows; cancelling drops
            // any pending attempt, leaving at most one queued.
            retryTimer.cancel();
        } catch (Exception ignored) {
        }
        retryTimer = new Timer();
        retryTimer.schedule(new ReconnectTask(), 3000);
    }

    @Override
    public final void onDestroy() {
        // Stops any queued attempt so no login runs after the service is gone.
        retryTimer.cancel();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        scheduleRetry();
        // START_STICKY lets the system restart the service, which calls this method again and
        // reschedules.
        return START_STICKY;
    }

    public final class ReconnectTask extends TimerTask {
        @Override
        public final void run() {
            try {
                login(WatchGuard.this);
            } catch (Exception ignored) {
                // Only exceptions thrown while building or enqueueing the request reach here;
                // failures reported later through the callback do not.
                scheduleRetry();
            }
        }
    }
}
