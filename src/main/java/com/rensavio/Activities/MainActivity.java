/*
 * Lets the user pick a service type, a country and a server from the JSON in
 * StaticContext.Services, starts the matching VPN backend, and hands over to ConnectedActivity
 * once that backend reports success. The spinners cascade: choosing a service rebinds the
 * countries, and choosing a country rebinds the servers. The connect button saves the choice and
 * asks for VPN consent, then onActivityResult calls connectVPN, which picks one of five connect
 * methods from the lowercased service name. Results come back through the OpenVPN state listener,
 * the strongSwan listener, the openconnect VPNConnector or the proxy service callbacks, all bound
 * in onResume and released in onPause. The connecting dialog and mInitiated are shared by these
 * paths and reset on success or stop.
 */
package com.rensavio.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.google.android.material.navigation.NavigationView;
import com.rensavio.Adapters.CountryAdapter;
import com.rensavio.DialogTools;
import com.rensavio.HttpService;
import com.rensavio.R;
import com.rensavio.Services.BlackholeService;
import com.rensavio.Services.IDigitalResistanceService;
import com.rensavio.Services.IProxyVPNService;
import com.rensavio.Services.NetworkMonitor;
import com.rensavio.Services.OpenVPN;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Services.Strongswan;
import com.rensavio.SharedPreferenceHelper;
import com.rensavio.SplashScreen;
import com.rensavio.StaticContext;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

public class MainActivity extends AppCompatActivity implements IDigitalResistanceService, IProxyVPNService {

    /**
     * Set when a backend reports a connecting state. The strongSwan and "cisco" handlers treat a
     * later disabled or disconnected state as a failure only while this is set, so disconnected
     * reports that arrive before any attempt are ignored. ShowConnectedActivity and stopVPN clear
     * it.
     */
    boolean mInitiated = false;
    // an IKEv2 connection that fails is tried once more before the error is shown
    boolean mRetried = false;
    ProgressDialog mLoadingDialog;
    /**
     * Created lazily by showConnecting and reused across attempts. Cancelling it stops every
     * backend through onCancelledConnection.
     */
    ProgressDialog mConnectingDialog;
    Spinner mServicesSpinner;
    Spinner mCountriesSpinner;
    Spinner mServersSpinner;
    Button mConnectButton;

    TextView mExpireDateText;

    /**
     * Set by the service spinner. It is the key into StaticContext.Services, and after lowercasing
     * it is also the type that connectVPN dispatches on.
     */
    String mServiceToConnect;
    String mCountryToConnect;
    /**
     * Resolved when the connect button is clicked, then read by onActivityResult, including when
     * it is re-invoked for the IKEv2 retry.
     */
    JSONObject mServerToConnect;


    /**
     * Request code for the system VPN consent screen. onActivityResult connects only for this
     * code, and the same code is passed when onActivityResult is called directly.
     */
    private final static int VPN_REQUEST = 0x00004002;
    ImageView mMenuImage;
    /**
     * Each backend handle below is null until its service is bound or created in onResume.
     */
    private IOpenVPNServiceInternal mOpenVPNService;
    private ProxyVPNService mProxyService;
    private VPNConnector mCiscoConnector;
    private VpnStateService mStrongSwanVPNService;
    /**
     * Keeps the OpenVPN binder so that stopVPN can ask the running service to stop.
     */
    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mOpenVPNService = (IOpenVPNServiceInternal) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mOpenVPNService = null;
        }
    };

    /**
     * Registers this activity as the service's callback, so stunnel and ShadowsocksR results
     * arrive in onProxyVPNServiceMessage.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();
            mProxyService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };


    /**
     * A connected level counts only when the last chosen service is "openvpn", so state from an
     * older OpenVPN session does not navigate away during another backend's attempt. Auth failure
     * and not-connected both close the dialog, except for the "NOPROCESS" state. Only auth failure
     * shows an error.
     */
    VpnStatus.StateListener mOpenVPNListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            if (level.equals(ConnectionStatus.LEVEL_CONNECTED) && getLastService().toLowerCase().equals("openvpn")) {
                ShowConnectedActivity();
            } else if ((level.equals(ConnectionStatus.LEVEL_AUTH_FAILED) || level.equals(ConnectionStatus.LEVEL_NOTCONNECTED)) && !state.equals("NOPROCESS")) {
                // The listener may be called off the UI thread, so dialog work is posted to it.
                MainActivity.this.runOnUiThread(() -> {
                    dismissConnecting();
                    if (level.equals(ConnectionStatus.LEVEL_AUTH_FAILED))
                        DialogTools.showError(MainActivity.this, "Unable to authenticate", true);

                });

            }
            Log.d("OPENVPN", level.name());
        }

        @Override
        public void setConnectedVPN(String uuid) {

        }
    };

    /**
     * Reacts to strongSwan state changes. Connected with no error leaves for the connected screen.
     * Connecting marks the attempt as initiated. Disabled with an error, after initiation and
     * while "ikev2" is the chosen service, counts as a failed attempt.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            Log.d("Strongswan", mStrongSwanVPNService.getProfile().getUUID().toString());
            if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTED && mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                // Unregistered before finishing so the activity that is leaving gets no further
                // state changes.
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
                ShowConnectedActivity();
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTING) {
                mInitiated = true;
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.DISABLED && !mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR) && (mInitiated) && getLastService().toLowerCase().equals("ikev2")) {
                stopVPN();
                // Example: on the first failure mRetried is false, so it becomes true and
                // connectVPN runs again through onActivityResult. On a second failure the error is
                // shown. The connect button resets the flag for each new attempt.
                if (!mRetried) {
                    mRetried = true;
                    onActivityResult(VPN_REQUEST, Activity.RESULT_OK, null);
                } else {
                    dismissConnecting();
                    DialogTools.showError(MainActivity.this, "Unable to connect to the selected server", true);
                }
            }
        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialogs so they do not outlive the window, and detaches the
        // strongSwan listener, which holds a reference to this activity.
        super.onDestroy();
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();
        mLoadingDialog = null;

        if (mConnectingDialog != null)
            mConnectingDialog.dismiss();
        mConnectingDialog = null;
        if (mStrongSwanVPNService != null)
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);

    }

    @Override
    public void onBackPressed() {
        // Back closes the navigation drawer first and leaves the activity only when the drawer is
        // already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        // If strongSwan is already connected when the binding completes, the user goes straight to
        // the connected screen. Otherwise the listener waits for state changes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            if (mStrongSwanVPNService != null) {
                if (mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED)) {
                    ShowConnectedActivity();
                }
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        mServicesSpinner = findViewById(R.id.spnServices);
        mServersSpinner = findViewById(R.id.spnServers);
        mCountriesSpinner = findViewById(R.id.spnCountries);

        mExpireDateText = findViewById(R.id.txtExpire);
        mConnectButton = findViewById(R.id.btnDisconnect);
        mMenuImage = findViewById(R.id.btnMenu);

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage("Loading");
        mLoadingDialog.setCancelable(false);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Most drawer items pass a settings key name to HttpService.performAction. The kill switch
        // item shows the current SHOULD_ENABLE_KS state with two buttons that write true or false,
        // and ShowConnectedActivity reads that flag later.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_homepage:
                    HttpService.performAction(this, "WebsiteUrl");
                    break;
                case R.id.nav_killswitch:
                    DialogTools.showMessage(this, "در صورت فعال سازی کیل سوئیچ در صورت قطع ارتباط با سرور اینترنت دستگاه قطع خواهد شد", "وضعیت " + (
                            SharedPreferenceHelper.getSharedPreferenceBoolean(this, SharedPreferenceHelper.SHOULD_ENABLE_KS, false) ? "فعال" : "غیر فعال"
                    ), "فعال سازی", (dialogInterface, i) -> {
                        SharedPreferenceHelper.setSharedPreferenceBoolean(this, SharedPreferenceHelper.SHOULD_ENABLE_KS, true);
                    }, "غیرفعال سازی", (dialogInterface, i) -> {
                        SharedPreferenceHelper.setSharedPreferenceBoolean(this, SharedPreferenceHelper.SHOULD_ENABLE_KS, false);
                    });
                    break;
                case R.id.nav_news:
                    HttpService.performAction(this, "NewsUrl");
                    break;
                case R.id.nav_per_app_settings:
                    startActivity(new Intent(this, PerAppActivity.class));
                    break;
                case R.id.nav_logout:
                    logout();
                    break;
                case R.id.nav_support_ticket:
                    HttpService.performAction(this, "TicketUrl");
                    break;
                case R.id.nav_support_request:
                    HttpService.performAction(this, "SupportUrl");
                    break;
                case R.id.nav_telegram_channel:
                    HttpService.performAction(this, "TelegramChannel");
                    break;
                case R.id.nav_telegram_bot:
                    HttpService.performAction(this, "TelegramBot");
                    break;
            }
            return true;
        });

        mConnectButton.setOnClickListener(view -> {
            // A new attempt gets its own single IKEv2 retry.
            mRetried = false;
            try {
                // Follows the service object, then the array keyed by the selected country name,
                // then the entry at the server spinner position. A missing key or an empty
                // selection throws, and the catch shows a generic error.
                mServerToConnect = StaticContext.Services.getJSONObject(mServiceToConnect).getJSONArray(mCountriesSpinner.getSelectedItem().toString()).getJSONObject(mServersSpinner.getSelectedItemPosition());
                String ServerName = mServerToConnect.getString("ServerName");
                SharedPreferenceHelper.setLastCountry(this, mCountryToConnect);
                SharedPreferenceHelper.setLastServer(this, ServerName);
                SharedPreferenceHelper.setSelectedService(this, mServiceToConnect);
                // VpnService.prepare returns null when consent was already granted, so the result
                // handler is called directly. Otherwise the system consent result arrives in
                // onActivityResult later.
                Intent intent = VpnService.prepare(this);
                if (intent != null)
                    startActivityForResult(intent, VPN_REQUEST);
                else
                    onActivityResult(VPN_REQUEST, Activity.RESULT_OK, null);
            } catch (Exception e) {
                e.printStackTrace();
                DialogTools.showError(this, "Internal Error !", true);
            }
        });
        mMenuImage.setOnClickListener(view -> {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
        });

        // The service listener rebinds countries. Setting the country adapter then fires the
        // country listener, which rebinds servers.
        mServicesSpinner.setOnItemSelectedListener(onServiceChanged());
        mServicesSpinner.getBackground()
                .setColorFilter(getResources().getColor(R.color.colorPrimary),
                        PorterDuff.Mode.SRC_ATOP);

        mCountriesSpinner.getBackground()
                .setColorFilter(getResources().getColor(R.color.colorPrimary),
                        PorterDuff.Mode.SRC_ATOP);
        mCountriesSpinner.setOnItemSelectedListener(onCountryChanged());
        // The screen needs all three static objects. If any is missing, the splash screen replaces
        // this task.
        if (StaticContext.Settings != null && StaticContext.Services != null && StaticContext.User != null) {
            bindData();
            // Failures while opening the battery settings screen are ignored so they cannot block
            // the main screen.
            if (!checkBatteryIgnoring())
                try {
                    requestBatteryPermission();
                } catch (Exception ignored) {
                }

        } else {
            showSplashScreen();
        }
    }

    /**
     * Below Android M there are no battery optimisation exemptions, so it reports true and no
     * request is made.
     */
    boolean checkBatteryIgnoring() {
        PowerManager pManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            if (!pManager.isIgnoringBatteryOptimizations(packageName))
                return false;
            else
                return true;
        } else {
            return true;
        }
    }

    /**
     * If the app is already exempt, it opens the general battery optimisation list. Otherwise it
     * requests an exemption for this package through a "package:" URI.
     */
    void requestBatteryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName))
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }
            startActivity(intent);
        }
    }

    /**
     * Clears the stored login and restarts at the splash screen.
     */
    void logout() {
        SharedPreferenceHelper.setLoggedOut(this);
        showSplashScreen();
    }

    private void showSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and everything below it, so back
        // cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The shared success path for all backends. It closes the dialog, clears mInitiated, starts
     * the network watcher only if the kill switch preference is on, then opens ConnectedActivity
     * and finishes this screen.
     */
    private void ShowConnectedActivity() {
        dismissConnecting();
        mInitiated = false;
        if (SharedPreferenceHelper.getSharedPreferenceBoolean(this, SharedPreferenceHelper.SHOULD_ENABLE_KS, false))
            NetworkMonitor.INSTANCE.startWatcher(this);
        Intent intent = new Intent(this, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }


    private AdapterView.OnItemSelectedListener onServiceChanged() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mServiceToConnect = mServicesSpinner.getItemAtPosition(i).toString();
                bindCountries(mServiceToConnect);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    private AdapterView.OnItemSelectedListener onCountryChanged() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mCountryToConnect = mCountriesSpinner.getItemAtPosition(i).toString();
                // Relies on mServiceToConnect, which the service listener set before it bound this
                // spinner.
                bindServers(mServiceToConnect, mCountryToConnect);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * The connecting dialog is cancelable, so backing out of it tears down whatever backend had
     * started.
     */
    private DialogInterface.OnCancelListener onCancelledConnection() {
        return dialog -> {
            stopVPN();
            dialog.dismiss();
        };
    }


    /**
     * checkUpdates runs first so an update prompt appears before the other screen content is
     * filled in. bindServices sets off the country and server cascade.
     */
    void bindData() {
        checkUpdates();
        bindServices();
        bindUser();
        checkMessages();
    }

    /**
     * Compares the build number 108 with Settings "AppVersion". For example, "110" gives 108 <
     * 110, so a prompt appears. When ForceUpdate is "true", the dialog cannot be cancelled, and
     * Update opens AppUrl and finishes the activity. A missing key or a non-numeric value lands in
     * the catch, and no prompt is shown.
     */
    private void checkUpdates() {
        try {
            int AppVersion = 108;
            int NewAppVersion = Integer.valueOf(StaticContext.Settings.getString("AppVersion"));
            String AppUrl = StaticContext.Settings.getString("AppUrl");
            Boolean IsForce = Boolean.valueOf(StaticContext.Settings.getString("ForceUpdate"));
            if (AppVersion < NewAppVersion) {
                DialogTools.showMessage(this, "Please update your application to the latest version", "New Update Available", "Update", (dialog, which) -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrl));
                    startActivity(browserIntent);
                    if (IsForce) {
                        dialog.dismiss();
                        finish();
                    }

                }, !IsForce);

            }
        } catch (Exception e) {
        }
    }

    /**
     * The message appears only if ShowMessage is exactly "true" and MessageVersion is above the
     * stored MESSAGE_VERSION, which defaults to 0. Example: stored 3 and server 4 shows the
     * message and stores 4, so the next launch compares 4 > 4 and skips it.
     */
    void checkMessages() {
        try {
            if (StaticContext.Settings.getString("ShowMessage").equals("true")) {
                int MessageVersion = Integer.parseInt(StaticContext.Settings.getString("MessageVersion"));
                if (MessageVersion > SharedPreferenceHelper.getSharedPreferenceInt(this, "MESSAGE_VERSION", 0)) {
                    DialogTools.showMessage(this,
                            StaticContext.Settings.getString("MessageText"),
                            StaticContext.Settings.getString("MessageTitle"),
                            StaticContext.Settings.getString("MessageAction"),
                            (dialog, which) -> {
                                HttpService.performAction(this, "MessageUrl");
                            }, Boolean.parseBoolean(StaticContext.Settings.getString("MessageCancellable")));
                    SharedPreferenceHelper.setSharedPreferenceInt(this, "MESSAGE_VERSION", MessageVersion);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Shows ExpireDate, or "Not Available" when the key is missing or unreadable. The drawer
     * header shows the integer ExpireAt, with an "N/a" fallback.
     */
    void bindUser() {
        if (StaticContext.User.has("ExpireDate")) {
            try {
                mExpireDateText.setText(StaticContext.User.getString("ExpireDate"));
            } catch (Exception ee) {
                mExpireDateText.setText("Not Available");
            }
        } else {
            mExpireDateText.setText("Not Available");
        }
        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView navRemainingText = headerView.findViewById(R.id.txtRemainingDays);
        try {
            navRemainingText.setText("روز های باقی مانده : " + StaticContext.User.getInt("ExpireAt"));
        } catch (Exception e) {
            navRemainingText.setText("روز های باقی مانده : N/a");

        }

    }

    /**
     * Lists the services in the JSON key iteration order and preselects the service saved on the
     * last connect. If no key matches, the spinner keeps its first item.
     */
    void bindServices() {
        String selectedService = SharedPreferenceHelper.getSelectedService(this);
        Iterator<String> iterator = StaticContext.Services.keys();
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            String nextService = iterator.next();
            keys.add(nextService);
        }


        String[] values = keys.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServicesSpinner.setAdapter(adapter);

        for (int i = 0; i < keys.size(); i++)
            if (keys.get(i).equals(selectedService)) {
                mServicesSpinner.setSelection(i);
                break;
            }

    }

    /**
     * Builds the list of ServerName values and selects one at random. Example: with 3 servers,
     * nextInt(3) picks position 0, 1 or 2. With an empty array nothing is selected, and the
     * connect click then fails in its catch.
     */
    void bindServers(String Service, String Country) {


        try {
            JSONArray Servers = StaticContext.Services.getJSONObject(Service).getJSONArray(Country);
            List<String> serversArr = new ArrayList<String>();
            for (int i = 0; i < Servers.length(); i++) {
                serversArr.add(Servers.getJSONObject(i).getString("ServerName"));
            }
            String[] values = serversArr.toArray(new String[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mServersSpinner.setAdapter(adapter);
            Random rand = new Random();
            if (values.length > 0)
                mServersSpinner.setSelection(rand.nextInt(values.length));

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    void bindCountries(String Service) {
        // Country names are the keys of the chosen service object. The saved country, if present,
        // is preselected, which fires the country listener and rebinds the servers.
        JSONObject Countries = StaticContext.Services.optJSONObject(Service);

        List<String> Names = new ArrayList<>();
        Iterator<String> iterator = Countries.keys();
        while (iterator.hasNext()) {
            Names.add(iterator.next());
        }
        CountryAdapter adapter = new CountryAdapter(this, Names);
        mCountriesSpinner.setAdapter(adapter);
        String selectedCountry = SharedPreferenceHelper.getSelectedCountry(this);
        for (int i = 0; i < Names.size(); i++)
            if (Names.get(i).equals(selectedCountry)) {
                mCountriesSpinner.setSelection(i);
                break;
            }
    }

    /**
     * Stops the network watcher, clears the KS_IS_ENABLED flag and stops BlackholeService.
     * connectVPN calls it first so a new attempt does not start while traffic is still blocked.
     */
    void stopKillSwitch() {
        NetworkMonitor.INSTANCE.stopWatcher();
        SharedPreferenceHelper.setSharedPreferenceBoolean(this, SharedPreferenceHelper.KS_IS_ENABLED, false);
        BlackholeService.stop(this);
    }

    /**
     * Tears down every backend, not just the chosen one. Each backend has its own try, so a null
     * or unbound handle in one step throws only there and the remaining steps still run.
     */
    void stopVPN() {
        stopKillSwitch();
        mInitiated = false;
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
            mCiscoConnector.service.stopVPN(true);
            mCiscoConnector.service.stopSelf();
            mCiscoConnector.stop();
        } catch (Exception e) {

        }
        try {
            if (mOpenVPNService != null)
                mOpenVPNService.stopVPN(false);
        } catch (Exception e) {
        }
        try {
            // Marks the stored OpenVPN profile as disconnected and stops the service through its
            // disconnect action.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction(OpenVPNService.DISCONNECT_VPN);
            stopService(intent);

        } catch (Exception e) {
        }

    }

    /**
     * Runs on the UI thread with the profile text downloaded by getOpenVPNCallback. ConfigParser
     * turns the text into a VpnProfile, and stored USERNAME and PASSWORD are filled in, or empty
     * strings if none are stored. A parse failure closes the dialog and shows an error.
     */
    void onOpenVPNProfile(String profile) {
        Log.d("OpenVPN", "Profile Received");
        InputStream config = new ByteArrayInputStream(profile.getBytes());
        InputStreamReader reader = new InputStreamReader(config);
        BufferedReader testBr = new BufferedReader(reader);
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(testBr);
            VpnProfile vpnProfile = cp.convertProfile();
            vpnProfile.mUsername = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
            vpnProfile.mPassword = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
            OpenVPN.Connect(this, "VPN Like", vpnProfile);
        } catch (Exception e) {
            dismissConnecting();
            DialogTools.showError(this, "Unable to parse vpn profile", true);


        }

    }


    /**
     * Only EVENT_SUCCESS and EVENT_ERROR are handled. Any other event is ignored.
     */
    @Override
    public void onProxyVPNServiceMessage(String Message, String Event) {
        if (Event.equals("EVENT_SUCCESS")) {
                ShowConnectedActivity();

        } else if (Event.equals("EVENT_ERROR")) {
            DialogTools.showError(this, "Unable to establish VPN connection", true);

        }

    }

    @Override
    public void onResistanceServiceMessage(String Message, String Event) {
        if (Event.equals("EVENT_SUCCESS")) {
                ShowConnectedActivity();

        } else if (Event.equals("EVENT_ERROR")) {
            DialogTools.showError(this, "Unable to establish VPN connection", true);
        }
    }

    /**
     * Returns the service saved on the last connect click. The backend listeners compare it so
     * that only the chosen backend's state changes can navigate away.
     */
    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(this);
    }

    /**
     * Paired with onPause: each binding, listener and connector made here is released there, so
     * they are recreated on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Intent proxyServiceIntent = new Intent(this, ProxyVPNService.class);
        bindService(proxyServiceIntent, mProxyServiceConnection, Context.BIND_AUTO_CREATE);

        // Acts only while "cisco" is the chosen service. Connecting marks the attempt. A
        // disconnect after that point closes the dialog, shows an error and stops all backends on
        // the UI thread.
        mCiscoConnector = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                int state = service.getConnectionState();
                Log.e("Cisco", service.getConnectionStateName());
                if (getLastService().toLowerCase().equals("cisco")) {
                    if (state == OpenVpnService.CONNECTED)
                        ShowConnectedActivity();

                    else if (state == OpenVpnService.CONNECTING)
                        mInitiated = true;
                    else if (state == OpenVpnService.DISCONNECTED && mInitiated) {
                        MainActivity.this.runOnUiThread(() -> {
                            dismissConnecting();
                            DialogTools.showError(MainActivity.this, "Unable to connect to the selected server", true);
                            stopVPN();

                        });
                    }
                }

            }
        };

        VpnStatus.addStateListener(mOpenVPNListener);
        Intent openVPNServiceIntent = new Intent(this, OpenVPNService.class);
        openVPNServiceIntent.setAction(OpenVPNService.START_SERVICE);
        bindService(openVPNServiceIntent, mOpenVPNConnection, Context.BIND_AUTO_CREATE);
        Intent strongswanServiceIntent = new Intent(this, VpnStateService.class);
        bindService(strongswanServiceIntent, mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);


    }


    /**
     * unbindService throws for a connection that is not bound, so each unbind is guarded and one
     * failure does not skip the rest.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mProxyService != null)
                mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception e) {
        }

        if (mCiscoConnector.service != null)
            Log.d("Cisco", mCiscoConnector.service.getConnectionStateName());
        mCiscoConnector.unbind();

        try {
            unbindService(mOpenVPNConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            VpnStatus.removeStateListener(mOpenVPNListener);
        } catch (Exception e) {
        }

        try {
            unbindService(mStrongSwanServiceConnection);
        } catch (Exception e) {
        }

    }

    /**
     * The HTTP callback runs on a background thread. The body is read there, and all dialog or
     * profile work is posted to the UI thread. A non-200 response is closed and reported as a
     * retrieval error.
     */
    private Callback getOpenVPNCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainActivity.this.runOnUiThread(() -> {
                    dismissConnecting();
                    DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);

                });

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        String profile = response.body().string();
                        MainActivity.this.runOnUiThread(() -> {
                            onOpenVPNProfile(profile);
                        });

                    } else {
                        response.close();
                        MainActivity.this.runOnUiThread(() -> {
                            dismissConnecting();
                            DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);

                        });
                    }
                } catch (Exception e) {
                    MainActivity.this.runOnUiThread(() -> {
                        dismissConnecting();
                        DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);

                    });

                }


            }
        };
    }

    /**
     * Clears any kill switch, records the connection time, then dispatches on the lowercased type.
     * For example, "IKEv2" becomes "ikev2", which calls connectIKEv2 with the server's Address. A
     * type with no case does nothing. A missing JSON field closes the dialog and shows an internal
     * error.
     */
    private void connectVPN(String Type, JSONObject Server) {
        stopKillSwitch();

        SharedPreferenceHelper.setConnectionTime(this);
        try {


            switch (Type.toLowerCase()) {
                case "openvpn":
                    String ProfileUrl = Server.getString("ProfileUrl");
                    connectOpenVPN(ProfileUrl);
                    break;
                case "cisco":
                    String ConnectTo = Server.getString("Address");
                    connectCisco(ConnectTo);
                    break;
                case "vpnlike plus":
                    String Address = Server.getString("Address");
                    int Port = Server.getInt("Port");
                    String Encryption = Server.getString("Encryption");
                    String Obfs = Server.getString("Obfs");
                    String Protocol = Server.getString("Protocol");
                    String Password = Server.getString("Password");
                    connectShadowsocksR(
                            Address, Port, Encryption, Password, Obfs, Protocol
                    );
                    break;
                case "ikev2":
                    String GateWay = Server.getString("Address");
                    connectIKEv2(GateWay);
                    break;
                case "stunnel":
                    String host = Server.getString("Address");
                    int port = Server.getInt("Port");
                    connectStunnel(host, port);
                    break;
            }
        } catch (Exception e) {
            dismissConnecting();
            DialogTools.showError(this, "Internal Error !", true);

        }


    }

    /**
     * Downloads the profile asynchronously. The dialog stays open until the callback parses the
     * profile or reports an error.
     */
    private void connectOpenVPN(String ProfileURL) {
        showConnecting();
        Request request = new Request.Builder().url(ProfileURL).build();
        HttpService.getHttpClientClearText().newCall(request).enqueue(getOpenVPNCallback());

    }

    /**
     * Creates an openconnect profile for the address and launches GrantPermissionsActivity with
     * its UUID under the package-prefixed ".UUID" extra. Progress then comes through
     * mCiscoConnector.onUpdate.
     */
    private void connectCisco(String Server) {


        showConnecting();
        app.openconnect.VpnProfile profile = app.openconnect.core.ProfileManager.create(Server);
        Intent prepare_intent = new Intent(this, GrantPermissionsActivity.class);
        prepare_intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        prepare_intent.setAction(Intent.ACTION_MAIN);
        startActivity(prepare_intent);
    }

    /**
     * Builds a strongSwan profile bundle from the stored credentials and the gateway. It needs the
     * service bound in onResume, and without it the attempt is reported as an internal error.
     * Results arrive through mStrongSwanListener.
     */
    private void connectIKEv2(String server) {
        showConnecting();

        try {
            Bundle bundle = Strongswan.createProfile(
                    this,

                    SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""),
                    SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""),
                    server);
            if (mStrongSwanVPNService == null) {
                throw new Exception("Unknown Service");
            }
            mStrongSwanVPNService.connect(bundle, true);
            showConnecting();

        } catch (Exception e) {
            dismissConnecting();
            DialogTools.showError(this, "Internal Error !", true);
        }
    }

    /**
     * Starts ProxyVPNService in stunnel mode with the remote host and port plus the stored
     * credentials. The result arrives through onProxyVPNServiceMessage once the bound callback is
     * registered.
     */
    private void connectStunnel(String Server, int Port) {
        showConnecting();
        Intent intent = new Intent(this, ProxyVPNService.class);

        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        intent.putExtra("REMOTE_SERVER", Server);
        intent.putExtra("REMOTE_PORT", Port);
        intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        intent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        showConnecting();
        startService(intent);

    }

    /**
     * Starts ProxyVPNService in CONNECT_SPEEDPLUS mode with the server's encryption, password,
     * protocol and obfs values, and sends empty strings for both extra parameters.
     */
    private void connectShadowsocksR(
            String Server,
            int Port,
            String Encryption,
            String Password,
            String Obfs,
            String Protocol) {
        showConnecting();
        Intent intent = new Intent(this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
        intent.putExtra("REMOTE_SERVER", Server);
        intent.putExtra("REMOTE_PORT", Port);
        intent.putExtra("REMOTE_ENCRYPTION", Encryption);
        intent.putExtra("REMOTE_PASSWORD", Password);
        intent.putExtra("REMOTE_PROTOCOL", Protocol);
        intent.putExtra("REMOTE_OBFS", Obfs);
        intent.putExtra("REMOTE_OBFS_PARAM", "");
        intent.putExtra("REMOTE_PROTOCOL_PARAM", "");
        showConnecting();
        startService(intent);


    }

    /**
     * Connects only when the request code matches and consent was given. A refusal leaves the
     * screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == VPN_REQUEST)
            connectVPN(mServiceToConnect, mServerToConnect);

    }

    /**
     * Building the dialog once makes repeated calls harmless: later calls just show the same
     * dialog. It is not shown while the activity is finishing, because the window is closing.
     */
    void showConnecting() {
        if (mConnectingDialog == null) {
            mConnectingDialog = new ProgressDialog(this, R.style.VPNApplicationProgressDialog);
            mConnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectingDialog.setCancelable(true);
            mConnectingDialog.setOnCancelListener(onCancelledConnection());
            mConnectingDialog.setMessage("Connecting To Service...");
        }
        if (!MainActivity.this.isFinishing())
            mConnectingDialog.show();
    }

    /**
     * A dialog that was never created needs nothing, and none is dismissed once the activity is
     * finishing.
     */
    void dismissConnecting() {
        if (mConnectingDialog != null) {
            if (!MainActivity.this.isFinishing())
                mConnectingDialog.dismiss();
        }
    }
}
