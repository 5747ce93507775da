/*
 * Singleton that, between startWatcher and stopWatcher, listens for the loss of a VPN network. On
 * a loss it stores KS_IS_ENABLED as true and starts BlackholeService. Only one callback is held at
 * a time, because startWatcher first unregisters the previous one.
 */
package com.rensavio.Services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.rensavio.SharedPreferenceHelper;

/**
 * The kill switch's watcher: while it watches, losing the VPN network marks the kill switch as
 * cutting traffic and starts BlackholeService.
 */
public class NetworkMonitor {
    public static final NetworkMonitor INSTANCE = new NetworkMonitor();
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mCallback;

    public void startWatcher(Context context) {
        stopWatcher();
        // The application context outlives the caller, so the callback can still use it after the
        // calling activity ends.
        Context appContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        mCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                SharedPreferenceHelper.setSharedPreferenceBoolean(appContext, SharedPreferenceHelper.KS_IS_ENABLED, true);
                BlackholeService.start(appContext);
            }
        };
        mConnectivityManager.registerNetworkCallback(request, mCallback);
    }

    public void stopWatcher() {
        if (mCallback == null)
            return;
        // Any exception from unregistering is ignored, and the field is still cleared, so the next
        // start registers afresh.
        try {
            mConnectivityManager.unregisterNetworkCallback(mCallback);
        } catch (Exception ignored) {
        }
        mCallback = null;
    }
}
