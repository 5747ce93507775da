package app.openconnect.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.VpnProfile;

import engine.Link;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for OpenConnect's OpenVpnService (the engine is a device): connects the profile named by
 * EXTRA_UUID to its server ("host" or "host:port", 443 by default) and is CONNECTED once a TCP
 * connection opens, DISCONNECTED when that fails or drops. Each change reaches the VPNConnectors on
 * the main thread.
 */
public class OpenVpnService extends VpnService {
    public static final String EXTRA_UUID = "app.openconnect.UUID";
    public static final int CONNECTING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mListeners = new CopyOnWriteArrayList<>();
    private final IBinder mBinder = new LocalBinder();
    private int mConnectionState = DISCONNECTED;
    private Link mLink;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(intent == null ? null : intent.getStringExtra(EXTRA_UUID));
        if (profile == null)
            return START_NOT_STICKY;
        closeLink();
        setState(CONNECTING);
        // No TLS handshake or login runs here, so the state turns CONNECTED on a bare TCP connect
        // and the profile's credentials are never used; the OpenConnect engine reports a
        // connection only after its TLS session and login to the gateway succeed.
        mLink = Link.open(profile.mServerName, 443, new Link.Listener() {
            @Override
            public void onUp() {
                mHandler.post(() -> setState(CONNECTED));
            }

            @Override
            public void onDown(boolean wasUp) {
                mHandler.post(() -> setState(DISCONNECTED));
            }
        });
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public String getConnectionStateName() {
        switch (mConnectionState) {
            case CONNECTING:
                return "CONNECTING";
            case CONNECTED:
                return "CONNECTED";
            default:
                return "DISCONNECTED";
        }
    }

    public void stopVPN() {
        closeLink();
        setState(DISCONNECTED);
    }

    public void stopVPN(boolean reconnect) {
        stopVPN();
    }

    void addListener(Runnable listener) {
        mListeners.add(listener);
    }

    void removeListener(Runnable listener) {
        mListeners.remove(listener);
    }

    private void closeLink() {
        if (mLink != null)
            mLink.close();
        mLink = null;
    }

    private void setState(int state) {
        mConnectionState = state;
        for (Runnable listener : mListeners)
            listener.run();
    }

    @Override
    public void onDestroy() {
        closeLink();
        super.onDestroy();
    }
}
