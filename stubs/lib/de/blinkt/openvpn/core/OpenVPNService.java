package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

import engine.Link;

/**
 * Stand-in for ics-openvpn's OpenVPNService (the engine is a device): starts the profile that
 * VPNLaunchHelper names, reports CONNECTED once a TCP connection to its remote opens and NOTCONNECTED
 * when that fails or drops, through VpnStatus on the main thread. Its binder is the
 * IOpenVPNServiceInternal.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Link mLink;

    private final IBinder mBinder = new LocalBinder();

    class LocalBinder extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? mBinder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null)
            return START_NOT_STICKY;
        stopVPN();
        VpnStatus.updateStateString("TCP_CONNECT", "Connecting to " + profile.mServerName, 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        // Link always opens TCP, even for a UDP profile (mUseUdp), which OpenVPN would reach over
        // UDP.
        mLink = Link.open(profile.mServerName, profile.mServerPort, new Link.Listener() {
            @Override
            public void onUp() {
                mHandler.post(() -> {
                    ProfileManager.setConnectedVpnProfile(profile);
                    VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.mServerName, 0, ConnectionStatus.LEVEL_CONNECTED);
                });
            }

            @Override
            public void onDown(boolean wasUp) {
                mHandler.post(() -> VpnStatus.updateStateString("DISCONNECTED", "Connection to " + profile.mServerName + " failed", 0, ConnectionStatus.LEVEL_NOTCONNECTED));
            }
        });
        return START_NOT_STICKY;
    }

    boolean stopVPN() {
        if (mLink == null)
            return false;
        mLink.close();
        mLink = null;
        VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }
}
