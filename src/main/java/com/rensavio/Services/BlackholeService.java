/*
 * VpnService that, once started, claims a tunnel with a default IPv4 route and never reads the
 * returned descriptor, so packets sent into it go nowhere. The static start and stop methods let
 * other code switch it without binding, and stopping closes the tunnel.
 */
package com.rensavio.Services;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;

/**
 * The kill switch's tunnel: it takes all traffic and nothing reads it, so nothing is forwarded
 * while it runs.
 */
public class BlackholeService extends VpnService {
    private ParcelFileDescriptor mTunnel;

    public static void start(Context context) {
        context.startService(new Intent(context, BlackholeService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, BlackholeService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command keeps the first tunnel instead of opening a second.
        if (mTunnel == null) {
            try {
                mTunnel = new Builder()
                        .setSession("Kill switch")
                        .addAddress(InetAddress.getByName("10.255.255.1"), 32)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                        .establish();
            } catch (Exception ignored) {
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, so the block
        // comes back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (mTunnel != null)
                mTunnel.close();
        } catch (Exception ignored) {
        }
        mTunnel = null;
        super.onDestroy();
    }
}
