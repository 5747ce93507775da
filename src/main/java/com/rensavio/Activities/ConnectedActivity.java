/*
 * Shows the status of an active tunnel and returns to MainActivity once the tunnel in use drops or
 * the user disconnects. In onResume it binds to a proxy service, the OpenVPN service, an
 * OpenConnect connector and the strongSwan state service, and registers a listener with each.
 * Every listener compares the stored selected-service name, lower-cased, with its own protocol,
 * and only a match calls showNotConnected, so a drop in an unused service is ignored. onPause
 * undoes these bindings, and a 100 ms Handler loop refreshes the elapsed time from shared
 * preferences.
 */
package com.rensavio.Activities;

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

import com.rensavio.R;
import com.rensavio.Services.BlackholeService;
import com.rensavio.Services.IProxyVPNService;
import com.rensavio.Services.NetworkMonitor;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.SharedPreferenceHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import org.strongswan.android.logic.VpnStateService;

/**
 * Implementing IProxyVPNService lets the proxy service deliver events to onProxyVPNServiceMessage
 * once this activity is registered as its callback.
 */
public class ConnectedActivity extends AppCompatActivity implements IProxyVPNService {
    TextView mDuration, mCurrentServer;
    TextView mSelectedService;
    Button mDisconnectButton;
    /**
     * The no-argument Handler uses the thread that builds the activity, the main thread, so the
     * tick runnable may update views.
     */
    Handler mDurationTimer = new Handler();
    /**
     * Recreated on every onResume and null before the first one; stopVPN wraps its use in a catch.
     */
    private VPNConnector mConn;
    private VpnStateService mStrongSwanVPNService;
    protected ProxyVPNService mProxyService;
    /**
     * On connect, a missing or DISABLED service means no IKEv2 tunnel is up, and the screen is
     * left only if ikev2 is the selected service; otherwise the listener is registered to hear
     * later state changes.
     */
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            if (mStrongSwanVPNService == null || mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                if(getLastService().toLowerCase().equals("ikev2"))
                    showNotConnected();
            }
            else
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
        }
    };

    /**
     * Runs on each strongSwan state change and leaves the screen when ikev2 is selected and the
     * state has reached DISABLED.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            if(getLastService().toLowerCase().equals("ikev2") && mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)){
                showNotConnected();
            }
        }
    };

    protected IOpenVPNServiceInternal mService;
    /**
     * Keeps the bound proxy service and registers this activity as its callback; on disconnect the
     * callback is dropped before the field is cleared.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ProxyVPNService.LocalBinder localBinder = (ProxyVPNService.LocalBinder) binder;
            ConnectedActivity.this.mProxyService = localBinder.getService();
            ConnectedActivity.this.mProxyService.registerCallback(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ConnectedActivity.this.mProxyService.unregisterCallback();
            ConnectedActivity.this.mProxyService = null;
        }
    };
    /**
     * Only EVENT_NOTCONNECTED matters, and only while the selected service is one of the two
     * proxy-based ones; any other event or service leaves the screen open.
     */
    public void onProxyVPNServiceMessage(String message, String event) {
        if(event.equals("EVENT_NOTCONNECTED") && (getLastService().toLowerCase().equals("vpnlike plus") || getLastService().toLowerCase().equals("stunnel"))) {
            showNotConnected();
        }
    }
    /**
     * Added in onResume and removed in onPause; a LEVEL_NOTCONNECTED update closes the screen only
     * for the openvpn service.
     */
    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if(getLastService().toLowerCase().equals("openvpn"))
                    showNotConnected();
            }
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };
    /**
     * Re-posts itself every 100 ms, so the duration text keeps refreshing until onPause removes it
     * from the handler.
     */
    Runnable onTimerTick = new Runnable() {
        @Override
        public void run() {
            mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
            mDurationTimer.postDelayed(this, 100L);
        }
    };
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_acitivity);
        mDisconnectButton = findViewById(R.id.btnDisconnect);
        mDuration = findViewById(R.id.txtDuration);
        mCurrentServer = findViewById(R.id.txtCurrentServer);
        mSelectedService = findViewById(R.id.txtCurrentService);
        TextView country = findViewById(R.id.txtCurrentCountry);
        mSelectedService.setText(SharedPreferenceHelper.getSelectedService(this,"Not Available"));
        mDuration.setText(SharedPreferenceHelper.getConnectionTime(this));
        mCurrentServer.setText(SharedPreferenceHelper.getSelectedServer(this));
        mDisconnectButton.setOnClickListener(view -> ConnectedActivity.this.stopVPN());
        mDurationTimer.postDelayed(onTimerTick, 100);
        country.setText(getCountryNameFor(SharedPreferenceHelper.getSelectedCountry(this)));
    }

    /**
     * Turns a region code into its English country name: "DE" gives "Germany", the "#" marker
     * gives "Unknown", and Locale returns an unrecognised code unchanged.
     */
    private String getCountryNameFor(String countryCode) {
        if(countryCode.equals("#"))
            return "Unknown";
        Locale loc = new Locale("", countryCode);
        return loc.getDisplayCountry(Locale.ENGLISH);
    }

    void stopKillSwitch(){
        NetworkMonitor.INSTANCE.stopWatcher();
        SharedPreferenceHelper.setSharedPreferenceBoolean(this, SharedPreferenceHelper.KS_IS_ENABLED, false);
        BlackholeService.stop(this);
    }
    /**
     * Tears down every tunnel type whatever the selected one is. Each step has its own try, so a
     * field that is null or a service that was never started only skips that step, and the screen
     * is left at the end.
     */
    void stopVPN(){
        stopKillSwitch();
        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ignored){}
        try {
            mStrongSwanVPNService.disconnect();
        } catch (Exception ignored){}
        try {
            mConn.stop();
            mConn.service.stopVPN();
        }catch (Exception ignored){}
        try {
            if (mService != null)
                mService.stopVPN(false);
        }catch (Exception ignored){}
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction(OpenVPNService.DISCONNECT_VPN);
            stopService(intent);
        } catch (Exception ignored){}
        showNotConnected();
    }
    /**
     * CLEAR_TOP with NEW_TASK brings MainActivity to the front above cleared activities, and
     * finish removes this screen; both the listeners and stopVPN end here.
     */
    private void showNotConnected() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    private String getLastService(){
        return SharedPreferenceHelper.getSelectedService(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE creates the service if needed, but mProxyService and mService are set
        // only when the connection callbacks run, so they can still be null right after binding.
        Intent intent = new Intent(this, ProxyVPNService.class);
        this.bindService(intent, mProxyServiceConnection, Context.BIND_AUTO_CREATE);
        Intent intent2 = new Intent(this, OpenVPNService.class);
        intent2.setAction(OpenVPNService.START_SERVICE);
        this.bindService(intent2, mConnection, Context.BIND_AUTO_CREATE);
        mDurationTimer.postDelayed(onTimerTick, 100);
        // A new connector is built on each resume; its onUpdate leaves the screen when the
        // OpenConnect service reports DISCONNECTED and cisco is selected.
        mConn = new VPNConnector(this, false) {
            @Override
            public void onUpdate(final OpenVpnService service) {
                if (service.getConnectionState() == OpenVpnService.DISCONNECTED && getLastService().toLowerCase().equals("cisco")) {
                    showNotConnected();
                }
            }
        };
        try {
            // Reads the last known OpenVPN level before adding the listener, so an openvpn or
            // sslvpn tunnel that is already down returns the user at once.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if(getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("sslvpn"))
                    showNotConnected();
            }
            VpnStatus.addStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.bindService(new Intent(this, VpnStateService.class),mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reverses what onResume set up, whether or not each service has connected yet. A service's
     * field is used only once it has connected, and each step is guarded because unbinding
     * something not bound throws.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mProxyService != null)
                mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        }catch (Exception ignored){}
        mDurationTimer.removeCallbacks(onTimerTick);
        try {
            VpnStatus.removeStateListener(stateListener);
        }catch (Exception ignored){}
        try {
            mConn.unbind();
        }catch (Exception ignored){}
        try {
            unbindService(mConnection);
        }catch (Exception ignored){}
        if(mStrongSwanVPNService != null)
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        try {
            this.unbindService(mStrongSwanServiceConnection);
        }catch (Exception ignored){}
    }
    /**
     * Holds the OpenVPN service's internal interface while bound; stopVPN calls it only when it is
     * non-null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = (IOpenVPNServiceInternal) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

}
