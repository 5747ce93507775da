/*
 * Activities bind with any action other than SERVICE_INTERFACE to get the instance and register an
 * IProxyVPNService. A start intent whose EVENT_KEY is CONNECT begins the chain. Engine callbacks
 * drive the rest: a client coming up adds tun2socks, tun2socks coming up reports success, and any
 * engine going down kills them all. Every engine is kept in mEngines, so one killProcesses call
 * stops the whole set.
 */
package com.rensavio.Services;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.rensavio.SharedPreferenceHelper;

import engine.NativeEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the stunnel or ShadowsocksR client for the server in the start intent, then tun2socks to
 * carry the tunnel through it, and tells the registered screen EVENT_SUCCESS once both are up,
 * EVENT_ERROR when the client can't connect and EVENT_NOTCONNECTED when an engine ends on its own.
 */
public class ProxyVPNService extends VpnService implements NativeEngine.Listener {
    /**
     * The address each client listens on and tun2socks uses as its SOCKS server; the ShadowsocksR
     * branch spells the same address out in two keys.
     */
    private static final String LOCAL_PROXY = "127.0.0.1:1080";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Events are posted to the main thread so the registered screen is called on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so adding an engine while killProcesses iterates doesn't throw; the loop
     * walks the snapshot taken when it began.
     */
    private final List<NativeEngine> mEngines = new CopyOnWriteArrayList<>();
    private IProxyVPNService mCallback;
    private String mMode;
    private Map<String, String> mTunnelSettings;

    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder; any other
        // binding gets the local one.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : mBinder;
    }

    public void registerCallback(IProxyVPNService callback) {
        mCallback = callback;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "CONNECT".equals(intent.getStringExtra("EVENT_KEY")))
            connect(intent);
        return START_NOT_STICKY;
    }

    private void connect(Intent intent) {
        // Engines from an earlier connect are ended before new ones start.
        killProcesses();
        mMode = intent.getStringExtra("MODE_KEY");
        String server = intent.getStringExtra("REMOTE_SERVER");
        // A missing REMOTE_PORT becomes "0".
        String port = String.valueOf(intent.getIntExtra("REMOTE_PORT", 0));
        mTunnelSettings = new HashMap<>();
        mTunnelSettings.put("socks_server", LOCAL_PROXY);
        // The checked apps go through the VPN; none checked: all apps do
        mTunnelSettings.put("allowed_apps", TextUtils.join(",", SharedPreferenceHelper.getAllowedApps(this)));
        Map<String, String> client = new HashMap<>();
        // Only these two modes start a client; any other MODE_KEY starts nothing and sends no
        // event.
        if ("CONNECT_STUNNEL".equals(mMode)) {
            client.put("client", "yes");
            client.put("accept", LOCAL_PROXY);
            client.put("connect", server + ":" + port);
            mTunnelSettings.put("username", intent.getStringExtra("LOCAL_USERNAME"));
            mTunnelSettings.put("password", intent.getStringExtra("LOCAL_PASSWORD"));
            // tun2socks is not started here; onEngineUp starts it with mTunnelSettings once this
            // client reports up.
            mEngines.add(NativeEngine.start("stunnel", client, this));
        } else if ("CONNECT_SPEEDPLUS".equals(mMode)) {
            client.put("server", server);
            client.put("server_port", port);
            client.put("method", intent.getStringExtra("REMOTE_ENCRYPTION"));
            client.put("password", intent.getStringExtra("REMOTE_PASSWORD"));
            client.put("protocol", intent.getStringExtra("REMOTE_PROTOCOL"));
            client.put("protocol_param", intent.getStringExtra("REMOTE_PROTOCOL_PARAM"));
            client.put("obfs", intent.getStringExtra("REMOTE_OBFS"));
            client.put("obfs_param", intent.getStringExtra("REMOTE_OBFS_PARAM"));
            client.put("local_address", "127.0.0.1");
            client.put("local_port", "1080");
            mEngines.add(NativeEngine.start("ssr-local", client, this));
        }
    }

    @Override
    public void onEngineUp(NativeEngine engine) {
        // In order: ssr-local up starts tun2socks, then tun2socks up sends EVENT_SUCCESS. Any
        // engine other than tun2socks coming up starts another tun2socks.
        if (engine.name.equals("tun2socks"))
            send("EVENT_SUCCESS");
        else
            mEngines.add(NativeEngine.start("tun2socks", mTunnelSettings, this));
    }

    @Override
    public void onEngineDown(NativeEngine engine, boolean wasUp) {
        killProcesses();
        // Everything stops on the first engine ending; wasUp true gives EVENT_NOTCONNECTED and
        // false gives EVENT_ERROR.
        send(wasUp ? "EVENT_NOTCONNECTED" : "EVENT_ERROR");
    }

    private void send(String event) {
        // mMode is copied now, so a connect that changes it before the post runs can't relabel
        // this event.
        String mode = mMode;
        mHandler.post(() -> {
            // Checked when the post runs, so the event is dropped if the screen unregistered in
            // between.
            if (mCallback != null)
                mCallback.onProxyVPNServiceMessage(mode, event);
        });
    }

    public void killProcesses() {
        for (NativeEngine engine : mEngines)
            engine.kill();
        mEngines.clear();
    }

    @Override
    public void onDestroy() {
        killProcesses();
        super.onDestroy();
    }
}
