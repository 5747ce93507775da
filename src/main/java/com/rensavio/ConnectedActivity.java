/*
 * Shows the live VPN session, with the chosen service, the country and a connection time re-read
 * every 100 ms, and returns to MainActivity when the user taps disconnect or a backend reports it
 * is down. onResume binds the proxy, OpenVPN and strongSwan services, creates a VPNConnector and
 * registers the VpnStatus listener; onPause undoes each of these. Every "not connected" handler
 * acts only when the lower-cased saved service name matches its own backend ("ikev2", "cisco",
 * "openvpn", "sslvpn", "shadowsocksr" or "stunnel"). stopVPN, by contrast, tears down every
 * backend whichever one is active.
 */
package com.rensavio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.rensavio.Services.IProxyVPNService;
import com.rensavio.Services.ProxyVPNService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.strongswan.android.logic.VpnStateService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements IProxyVPNService so that the proxy service can push events to
 * onProxyVPNServiceMessage once registerCallback has been called on binding.
 */
public class ConnectedActivity extends AppCompatActivity implements IProxyVPNService {
    Button mDisconnectButton;
    TextView mCurrentServer;
    TextView mSelectedService;
    TextView mDuration;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy before anything is inflated, so the views in
        // onCreate's layout get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Set only by mProxyServiceConnection after binding and reset to null on disconnect. It is
     * null until the binding completes.
     */
    protected ProxyVPNService mProxyService;
    protected IOpenVPNServiceInternal mService;
    /**
     * Replaced with a new connector on every onResume and unbound in onPause.
     */
    private VPNConnector mConn;
    private VpnStateService mStrongSwanVPNService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_acitivity);
        mDisconnectButton = findViewById(R.id.btnDisconnect);
        mDuration = findViewById(R.id.txtDuration);
        mCurrentServer = findViewById(R.id.txtCurrentServer);
        mSelectedService = findViewById(R.id.txtCurrentService);
        // Shows "Not Available" when no service name has been saved yet.
        mSelectedService.setText(SharedPreferenceHelper.getSelectedService(this, "Not Available"));
        mDuration.setText(SharedPreferenceHelper.getConnectionTime(this));
        mCurrentServer.setText(SharedPreferenceHelper.getSelectedCountry(this));
        mDisconnectButton.setOnClickListener(v -> stopVPN());
        // Starts the duration refresh. onResume posts the same runnable again, so onPause's
        // removeCallbacks has to clear every pending copy.
        mDurationTimer.postDelayed(onTimerTick, 100);
    }

    /**
     * A no-argument Handler uses the creating thread's looper, here the main thread, so
     * onTimerTick may touch views.
     */
    Handler mDurationTimer = new Handler();

    /**
     * Each backend is stopped inside its own try block, so a null reference or a failure in one
     * (for example, the proxy service not yet bound) does not skip the others. showNotConnected
     * runs in every case.
     */
    void stopVPN() {
        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception e) {
        }
        try {
            mStrongSwanVPNService.disconnect();
        } catch (Exception e) {
        }
        try {
            mConn.stop();
            mConn.service.stopVPN();
        } catch (Exception e) {
        }
        try {
            if (mService != null) mService.stopVPN(false);
        } catch (Exception e) {
        }
        try {
            // Marks the connected profile as disconnected before the stop intent carrying
            // DISCONNECT_VPN reaches OpenVPNService.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction(OpenVPNService.DISCONNECT_VPN);
            stopService(intent);
        } catch (Exception e) {
        }
        showNotConnected();
    }

    private void showNotConnected() {
        Intent intent = new Intent(ConnectedActivity.this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity and drops the activities above it, and
        // finish() removes this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(this);
    }

    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            // A missing service or a DISABLED state means IKEv2 is not up, so the screen leaves at
            // once if IKEv2 is the saved service. Otherwise the listener is registered so that
            // later state changes are reported.
            if (mStrongSwanVPNService == null || mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                if (getLastService().toLowerCase().equals("ikev2")) {
                    showNotConnected();
                }
            } else {
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            // Only a transition to DISABLED while "ikev2" is selected closes the screen. Other
            // states are just logged above.
            if (getLastService().toLowerCase().equals("ikev2") && mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                showNotConnected();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, ProxyVPNService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binding is undone in
        // onPause.
        bindService(intent, mProxyServiceConnection, Context.BIND_AUTO_CREATE);

        Intent intent1 = new Intent(this, OpenVPNService.class);
        intent1.setAction(OpenVPNService.START_SERVICE);
        bindService(intent1, mConnection, Context.BIND_AUTO_CREATE);
        mDurationTimer.postDelayed(onTimerTick, 100);
        // onUpdate closes the screen only for a DISCONNECTED state while "cisco" is the saved
        // service.
        mConn = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                if (service.getConnectionState() == OpenVpnService.DISCONNECTED) {
                    if (getLastService().toLowerCase().equals("cisco")) {
                        showNotConnected();
                    }
                }
            }
        };
        try {
            // Checks the last recorded OpenVPN level before registering the listener, so a
            // connection that dropped while the activity was paused is noticed on resume.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (getLastService().toLowerCase().equals("openvpn")) {
                    showNotConnected();
                } else if (getLastService().toLowerCase().equals("sslvpn")) {
                    showNotConnected();
                }
            }
            VpnStatus.addStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent2 = new Intent(this, VpnStateService.class);
        bindService(intent2, mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
    }

    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void setConnectedVPN(String uuid) {

        }

        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            // Only LEVEL_NOTCONNECTED with "openvpn" selected closes the screen. The "sslvpn" case
            // is handled only by the check in onResume.
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (getLastService().toLowerCase().equals("openvpn")) {
                    showNotConnected();
                }
            }
        }

    };

    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because ProxyVPNService returns its LocalBinder from onBind.
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();
            mProxyService.registerCallback(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mProxyService != null)
                mProxyService.unregisterCallback();
            // unbindService throws when the connection is not bound, so each teardown step is
            // wrapped to keep the later steps running.
            unbindService(mProxyServiceConnection);
        } catch (Exception e) {
        }
        mDurationTimer.removeCallbacks(onTimerTick);
        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception e) {
        }
        try {
            mConn.unbind();
        } catch (Exception e) {
        }
        try {
            unbindService(mConnection);
        } catch (Exception e) {
        }
        // The listener is removed before unbinding while the service reference is still valid.
        if (mStrongSwanVPNService != null) {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        }
        try {
            unbindService(mStrongSwanServiceConnection);
        } catch (Exception e) {
        }
    }

    @Override
    public void onProxyVPNServiceMessage(String serviceName, String message) {
        // Reacts only to "EVENT_NOTCONNECTED", and only when the selected service is
        // "shadowsocksr" or "stunnel".
        if (message.equals("EVENT_NOTCONNECTED")) {
            if (getLastService().toLowerCase().equals("shadowsocksr")) {
                showNotConnected();
            } else if (getLastService().toLowerCase().equals("stunnel")) {
                showNotConnected();
            }
        }
    }

    /**
     * Re-reads the stored connection time on each tick and reposts itself every 100 ms until
     * onPause removes it.
     */
    Runnable onTimerTick = new Runnable() {
        @Override
        public void run() {
            mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
            mDurationTimer.postDelayed(this, 100);
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The interface stored here is what stopVPN uses to stop OpenVPN.
            mService = (IOpenVPNServiceInternal) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

    };


}
