/*
 * Main screen of the VPN client: it fills a service spinner and a server spinner from the JSON
 * held in StaticContext, and on the connect button it gets VPN consent and then sends the chosen
 * server to one of four backends by service name (an OpenVPN profile fetched over HTTP,
 * openconnect, strongSwan IKEv2, or a stunnel proxy service). The click handler stores the choice
 * in mServiceToConnect and mServerToConnect, and onActivityResult reads them back. Each backend
 * reports through a listener, service callback or binder that this activity registers in onResume
 * and releases in onPause. Success opens ConnectedActivity and finishes this screen; failure
 * dismisses the connecting dialog and shows an error. If the static data is missing, the user is
 * sent back to SplashScreen.
 */
package com.rensavio;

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
import com.rensavio.Services.IDigitalResistanceService;
import com.rensavio.Services.IProxyVPNService;
import com.rensavio.Services.OpenVPN;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Services.Strongswan;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements both service callback interfaces so ProxyVPNService and the resistance service can
 * post EVENT_SUCCESS or EVENT_ERROR straight back to this screen.
 */
public class MainActivity extends AppCompatActivity implements IDigitalResistanceService, IProxyVPNService {
    /**
     * Used for the real consent activity result and also for direct calls to onActivityResult,
     * both when consent is already granted and when an IKEv2 attempt is retried.
     */
    private static final int VPN_REQUEST = 0x4002;
    private VPNConnector mCiscoConnector;
    /**
     * Becomes true once a backend reports a connecting state. A later disconnected or disabled
     * state counts as a failure only while it is true, so idle states seen at bind time show no
     * error. ShowConnectedActivity and stopVPN both clear it.
     */
    boolean mInitiated = false;
    // an IKEv2 connection that fails is tried once more before the error is shown
    boolean mRetried = false;

    Spinner mServicesSpinner;
    Spinner mServersSpinner;

    TextView mExpireDateText;
    String mCountryToConnect;

    /**
     * Set by the connect click before the consent activity may interrupt the flow, then read by
     * onActivityResult to pass on to connectVPN.
     */
    JSONObject mServerToConnect;
    /**
     * Holds a key of StaticContext.Services. Both the service spinner listener and the click
     * handler persist it as the selected service.
     */
    String mServiceToConnect;

    Button mConnectButton;

    ProgressDialog mLoadingDialog;
    /**
     * Created lazily by showConnecting and reused for later attempts; onDestroy dismisses it and
     * sets it back to null.
     */
    ProgressDialog mConnectingDialog;

    ImageView mMenuImage;

    /**
     * Binder handles stay null until the matching ServiceConnection fires. stopVPN wraps each use
     * in try, so a null handle there is tolerated.
     */
    private IOpenVPNServiceInternal mOpenVPNService;
    private VpnStateService mStrongSwanVPNService;
    private ProxyVPNService mProxyService;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();

        mLoadingDialog = null;
        if (mConnectingDialog != null)
            mConnectingDialog.dismiss();

        mConnectingDialog = null;
        // The strongSwan listener is registered on every bind and removes itself only after a
        // successful connection, so it is removed here when the activity is destroyed.
        if (mStrongSwanVPNService != null)
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);

        mServicesSpinner = findViewById(R.id.spnServices);
        mServersSpinner = findViewById(R.id.spnServers);
        mExpireDateText = findViewById(R.id.txtExpire);
        mConnectButton = findViewById(R.id.btnDisconnect);
        mMenuImage = findViewById(R.id.btnMenu);

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage("Loading");
        mLoadingDialog.setCancelable(false);

        NavigationView navigationView = findViewById(R.id.nav_view);

        // Most items call HttpService.performAction with a settings key naming the target.
        // Returning false leaves no item marked as selected.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            int id = menuItem.getItemId();

            switch (id) {
                case R.id.nav_homepage:
                    HttpService.performAction(this, "WebsiteUrl");
                    break;
                case R.id.nav_logout:
                    logout();
                    break;
                case R.id.nav_news:
                    HttpService.performAction(this, "NewsUrl");
                    break;
                case R.id.nav_per_app_settings:
                    startActivity(new Intent(this, PerAppActivity.class));
                    break;
                case R.id.nav_support_request:
                    HttpService.performAction(this, "SupportUrl");
                    break;
                case R.id.nav_support_ticket:
                    HttpService.performAction(this, "TicketUrl");
                    break;
                case R.id.nav_telegram_bot:
                    HttpService.performAction(this, "TelegramBot");
                    break;
                case R.id.nav_telegram_channel:
                    HttpService.performAction(this, "TelegramChannel");
                    break;
                default:
                    break;
            }

            return false;
        });

        mConnectButton.setOnClickListener(view -> {
            // Each new attempt clears the flag so IKEv2 gets one fresh retry.
            mRetried = false;
            try {
                JSONArray servers = StaticContext.Services.getJSONArray(mServiceToConnect);
                // The spinner position indexes the service's JSON array directly. This holds
                // because bindServers builds the spinner entries in the same order as that array.
                JSONObject server = servers.getJSONObject(mServersSpinner.getSelectedItemPosition());

                mServerToConnect = server;
                mCountryToConnect = server.getString("ServerName");
                SharedPreferenceHelper.setLastCountry(MainActivity.this, mCountryToConnect);
                SharedPreferenceHelper.setSelectedService(MainActivity.this, mServiceToConnect);

                // prepare returns null once the user has consented. The handler then calls
                // onActivityResult itself with RESULT_OK, so both paths reach connectVPN.
                Intent vpnIntent = VpnService.prepare(MainActivity.this);

                if (vpnIntent != null)
                    startActivityForResult(vpnIntent, VPN_REQUEST);
                else {
                    onActivityResult(VPN_REQUEST, RESULT_OK, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Reached, for example, when no service is selected yet (the key is null) or when
                // no server is selected (position -1), because the JSON lookups throw.
                DialogTools.showError(this, "Internal Error !", true);
            }
        });

        mMenuImage.setOnClickListener(view -> {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
        });

        // bindServices later sets the adapter and the saved selection, and this listener then
        // fills the server spinner for that service.
        mServicesSpinner.setOnItemSelectedListener(onServiceChanged());
        mServicesSpinner.getBackground()
                .setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // If any of the three static objects is missing, the return skips bindData, whose steps
        // all read them.
        if (StaticContext.Settings == null || StaticContext.Services == null || StaticContext.User == null) {
            showSplashScreen();
            return;
        }

        bindData();

        // Asks for exemption from battery optimization only when it is not already granted. A
        // failure to launch the settings screen is swallowed so that onCreate still completes.
        if (!checkBatteryIgnoring()) {
            try {
                requestBatteryPermission();
            } catch (Exception ignored) {

            }
        }
    }

    boolean checkBatteryIgnoring() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // Battery optimization exemptions exist only from API 23 (M), so older devices always
        // count as exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return powerManager.isIgnoringBatteryOptimizations(getPackageName());

        return true;
    }

    void requestBatteryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // An exempt app is sent to the general exemption list. Otherwise the per-package
            // request dialog opens, which needs the package: URI as data.
            if (pm.isIgnoringBatteryOptimizations(packageName))
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }

            startActivity(intent);
        }
    }

    void logout() {
        // The logged-out flag is saved before the splash screen starts, so the splash screen sees
        // it.
        SharedPreferenceHelper.setLoggedOut(this);
        showSplashScreen();
    }

    private void showSplashScreen() {
        Intent i = new Intent(this, SplashScreen.class);
        // Clearing the task keeps Back from returning to this screen after logout or a reload.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void ShowConnectedActivity() {
        dismissConnecting();

        // The flag is reset so that a later disconnect does not count as a failed attempt on this
        // screen.
        mInitiated = false;

        Intent i = new Intent(this, ConnectedActivity.class);
        // CLEAR_TOP together with finish leaves ConnectedActivity as the visible screen, with this
        // instance gone.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private AdapterView.OnItemSelectedListener onServiceChanged() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the name from the spinner itself, saves it as the selected service, then
                // rebuilds the server list for it.
                mServiceToConnect = mServicesSpinner.getItemAtPosition(i).toString();
                SharedPreferenceHelper.setSelectedService(MainActivity.this, mServiceToConnect);
                bindServers(mServiceToConnect);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    private DialogInterface.OnCancelListener onCancelledConnection() {
        // Cancelling the connecting dialog tears down every backend, because the attempt in
        // progress could be any of them.
        return dialogInterface -> {
            stopVPN();
            dialogInterface.dismiss();
        };
    }

    void bindData() {
        // Each step reads StaticContext, which onCreate has checked is not null.
        checkUpdates();
        bindServices();
        bindUser();
        checkMessages();
    }

    private void checkUpdates() {
        try {
            // A missing key or a non-numeric version throws, and the empty catch then skips the
            // update prompt entirely.
            int version = Integer.valueOf(StaticContext.Settings.getString("AppVersion"));
            String updateUrl = StaticContext.Settings.getString("AppUrl");
            // Boolean.valueOf is true only for the text "true", ignoring case, so any other value
            // makes the update optional.
            Boolean isForced = Boolean.valueOf(StaticContext.Settings.getString("ForceUpdate"));

            // 105 is the version code of this build
            if (105 < version) {
                DialogTools.showMessage(this, "Please update your application to the latest version",
                        "New Update Available", "Update",
                        (dialogInterface, i) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(updateUrl));
                            startActivity(intent);

                            // In forced mode the dialog is not cancellable (!isForced) and the
                            // activity closes once the update URL opens.
                            if (isForced) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        }, !isForced);
            }
        } catch (Exception ignored) {

        }
    }

    void checkMessages() {
        try {
            String showVal = StaticContext.Settings.getString("ShowMessage");

            // The comparison is exact and case-sensitive; any other value, including "True", shows
            // nothing.
            if (!showVal.equals("true")) return;

            int messageVer = Integer.valueOf(StaticContext.Settings.getString("MessageVersion"));
            int localVer = SharedPreferenceHelper.getSharedPreferenceInt(this, "MESSAGE_VERSION", 0);

            // Shows each message version once. For example, with remote version 3 and stored 2 the
            // dialog appears and 3 is stored, so the next launch compares 3 > 3 and skips it. The
            // stored value changes as soon as the dialog is shown, whatever the user does.
            if (messageVer > localVer) {
                DialogTools.showMessage(this, StaticContext.Settings.getString("MessageText"),
                        StaticContext.Settings.getString("MessageTitle"),
                        StaticContext.Settings.getString("MessageAction"),
                        (dialogInterface, i) -> HttpService.performAction(this, "MessageUrl"),
                        Boolean.valueOf(StaticContext.Settings.getString("MessageCancellable")));

                SharedPreferenceHelper.setSharedPreferenceInt(this, "MESSAGE_VERSION", messageVer);
            }
        } catch (Exception ignored) {

        }
    }

    void bindUser() {
        // A missing key, or a value getString cannot read, shows "Not Available".
        if (StaticContext.User.has("ExpireDate")) {
            try {
                mExpireDateText.setText(StaticContext.User.getString("ExpireDate"));
            } catch (Exception e) {
                mExpireDateText.setText("Not Available");
            }
        } else
            mExpireDateText.setText("Not Available");


        NavigationView nav = findViewById(R.id.nav_view);
        TextView remainingDaysText = nav.getHeaderView(0).findViewById(R.id.txtRemainingDays);

        try {
            // The header shows a fixed label followed by the integer ExpireAt. If that field is
            // absent or not numeric, it shows N/a instead.
            remainingDaysText.setText("روز های باقی مانده : " + StaticContext.User.getInt("ExpireAt"));
        } catch (Exception e) {
            remainingDaysText.setText("روز های باقی مانده : N/a");
        }
    }

    void bindServices() {
        String selectedService = SharedPreferenceHelper.getSelectedService(this);
        // Service names come from the key iterator of the Services object, so the spinner order
        // follows the JSON object's iteration order.
        Iterator<String> keys = StaticContext.Services.keys();
        List<String> serviceNameList = new ArrayList<>();

        while (keys.hasNext())
            serviceNameList.add(keys.next());

        String[] services = serviceNameList.toArray(new String[0]);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, services);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mServicesSpinner.setAdapter(spinnerArrayAdapter);
        // Restores the saved service by exact name match. If nothing matches, the spinner keeps
        // its default first item.
        for (int i = 0; i < serviceNameList.size(); ++i)
            if (serviceNameList.get(i).equals(selectedService)) {
                mServicesSpinner.setSelection(i);
                break;
            }

    }

    void bindServers(String service) {
        JSONArray servers;
        try {
            servers = StaticContext.Services.getJSONArray(service);
            List<String> serversList = new ArrayList<>();

            // An entry without ServerName throws JSONException, which ends the method before the
            // new adapter is set, so the spinner keeps its old list.
            for (int i = 0; i < servers.length(); ++i)
                serversList.add(servers.getJSONObject(i).getString("ServerName"));

            String[] names = serversList.toArray(new String[0]);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mServersSpinner.setAdapter(spinnerArrayAdapter);
            // Starts on a random server. With 4 names, nextInt(4) picks an index from 0 to 3; an
            // empty list sets no selection.
            if (names.length > 0)
                mServersSpinner.setSelection(new Random().nextInt(names.length));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    void stopVPN() {
        // Every backend is stopped, not only the selected one, and each block has its own catch so
        // that a null handle or a failure in one does not skip the rest.
        mInitiated = false;
        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ignored) {

        }

        // StrongSwan
        try {
            mStrongSwanVPNService.disconnect();
        } catch (Exception ignored) {

        }

        // Cisco
        try {
            // If the connector has no bound service, this throws and the catch moves on to the
            // next backend.
            mCiscoConnector.service.stopVPN(true);
            mCiscoConnector.service.stopSelf();
            mCiscoConnector.stop();
        } catch (Exception ignored) {

        }

        // OpenVPN
        try {
            if (mOpenVPNService != null)
                mOpenVPNService.stopVPN(false);
        } catch (Exception ignored) {

        }

        try {
            // Marks the saved profile as disconnected, then asks OpenVPNService to stop using its
            // DISCONNECT_VPN action.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent i = new Intent(this, OpenVPNService.class);
            i.setAction(OpenVPNService.DISCONNECT_VPN);

            stopService(i);
        } catch (Exception ignored) {

        }
    }

    void onOpenVPNProfile(String profile) {
        Log.d("OpenVPN", "Profile Received");
        // Wraps the downloaded profile text in a reader so that ConfigParser can parse it line by
        // line.
        InputStream initialStream = new ByteArrayInputStream(profile.getBytes());
        InputStreamReader isr = new InputStreamReader(initialStream);
        BufferedReader br = new BufferedReader(isr);

        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(br);
            VpnProfile openvpn = cp.convertProfile();
            // Stored login credentials replace any in the profile. A missing credential becomes an
            // empty string.
            openvpn.mUsername = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
            openvpn.mPassword = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");

            OpenVPN.Connect(this, "VPN Like", openvpn);

        } catch (Exception e) {
            // Any parse or conversion failure dismisses the dialog and shows an error instead of
            // starting the connection.
            dismissConnecting();
            DialogTools.showError(this, "Unable to parse vpn profile", true);
        }
    }

    @Override
    public void onProxyVPNServiceMessage(String service, String eventKey) {
        // Event keys other than these two are ignored.
        if (eventKey.equals("EVENT_SUCCESS"))
            ShowConnectedActivity();
        else if (eventKey.equals("EVENT_ERROR")) {
            DialogTools.showError(this, "Unable to establish VPN connection", true);
        }
    }

    @Override
    public void onResistanceServiceMessage(String service, String eventKey) {
        if (eventKey.equals("EVENT_SUCCESS"))
            ShowConnectedActivity();
        else if (eventKey.equals("EVENT_ERROR")) {
            DialogTools.showError(this, "Unable to establish VPN connection", true);
        }
    }

    VpnStatus.StateListener mOpenVPNListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String s, String s1, int i, ConnectionStatus connectionStatus) {
            // VpnStatus broadcasts to every listener, so a connected state only counts when the
            // last selected service is openvpn. Failure states are acted on unless the state name
            // is NOPROCESS.
            if (connectionStatus == ConnectionStatus.LEVEL_CONNECTED && getLastService().toLowerCase().equals("openvpn")) {
                ShowConnectedActivity();
            } else if ((connectionStatus == ConnectionStatus.LEVEL_AUTH_FAILED || connectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED) &&
                    !s.equals("NOPROCESS")) {
                // The state callback may arrive off the UI thread, so the dialog work is posted to
                // the UI thread.
                MainActivity.this.runOnUiThread(() -> {
                    dismissConnecting();

                    if (connectionStatus == ConnectionStatus.LEVEL_AUTH_FAILED)
                        DialogTools.showError(MainActivity.this, "Unable to authenticate", true);
                });
            }

            Log.d("OPENVPN", connectionStatus.name());
        }

        @Override
        public void setConnectedVPN(String uuid) {

        }
    };

    private String getLastService() {
        // Reads the persisted selection that both the click handler and the service spinner write.
        return SharedPreferenceHelper.getSelectedService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each binding made here has a matching release in onPause, so services are held only
        // while the screen is in front.
        Intent i = new Intent(this, ProxyVPNService.class);
        bindService(i, mProxyServiceConnection, Context.BIND_AUTO_CREATE);

        // A new connector is built on each resume. onUpdate reacts only when the selected service
        // is "cisco": CONNECTING sets mInitiated, and a DISCONNECTED state after that shows an
        // error and stops everything.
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

        // Binding with START_SERVICE fills mOpenVPNService, which stopVPN uses to stop a running
        // OpenVPN connection.
        Intent startVpnService = new Intent(this, OpenVPNService.class);
        startVpnService.setAction(OpenVPNService.START_SERVICE);
        bindService(startVpnService, mOpenVPNConnection, Context.BIND_AUTO_CREATE);

        Intent intentStrongSwan = new Intent(MainActivity.this, VpnStateService.class);
        bindService(intentStrongSwan, mStrongSwanServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // The callback is removed before unbinding so the service stops calling a paused
            // activity. unbindService throws when nothing is bound, and that case is caught.
            if (mProxyService != null)
                mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception ignored) {

        }

        if (mCiscoConnector.service != null) {
            Log.d("Cisco", mCiscoConnector.service.getConnectionStateName());
        }

        // onResume always creates the connector before onPause, so it is never null here.
        mCiscoConnector.unbind();

        try {
            unbindService(mOpenVPNConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            VpnStatus.removeStateListener(mOpenVPNListener);
        } catch (Exception ignored) {
        }

        try {
            unbindService(mStrongSwanServiceConnection);
        } catch (Exception ignored) {
        }
    }

    /**
     * OkHttp runs these callbacks on a background thread, so every UI change is posted with
     * runOnUiThread.
     */
    private Callback getOpenVPNCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    dismissConnecting();
                    DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        // The body is read here, on the background thread, because string() may
                        // block on the network; only the finished text goes to the UI thread.
                        final String r = response.body().string();
                        runOnUiThread(() -> onOpenVPNProfile(r));
                    } else {
                        // A non-200 response is closed without reading its body, and the user sees
                        // the same error as a network failure.
                        response.close();
                        runOnUiThread(() -> {
                            dismissConnecting();
                            DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);
                        });
                    }
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        dismissConnecting();
                        DialogTools.showError(MainActivity.this, "Unable to retrieve vpn profile", true);
                    });
                }
            }
        };
    }

    private void connectVPN(String service, JSONObject server) {
        // Records the connection time, then dispatches on the lower-cased service name. A name
        // that matches no case does nothing and shows no dialog.
        SharedPreferenceHelper.setConnectionTime(this);

        try {
            switch (service.toLowerCase()) {
                case "openvpn":
                    String profile = server.getString("ProfileUrl");
                    connectOpenVPN(profile);
                    break;
                case "cisco":
                    String address = server.getString("Address");
                    connectCisco(address);
                    break;
                case "ikev2":
                    connectIKEv2(server.getString("Address"));
                    break;
                case "stunnel":
                    // The stunnel branch also needs an integer Port. A missing key in any branch
                    // throws and falls into the catch below.
                    connectStunnel(server.getString("Address"), server.getInt("Port"));
                    break;
            }
        } catch (Exception e) {
            dismissConnecting();
            DialogTools.showError(this, "Internal Error !", true);
        }
    }

    private void connectOpenVPN(String profileUrl) {
        showConnecting();
        // Shows the dialog first, because the profile download finishes later in
        // getOpenVPNCallback.
        Request request = new Request.Builder()
                .url(profileUrl)
                .build();

        // The profile URL is fetched with the cleartext-capable client from HttpService.
        HttpService.getHttpClientClearText().newCall(request).enqueue(getOpenVPNCallback());
    }

    private void connectCisco(String server) {
        showConnecting();
        // Creates an openconnect profile for the address and passes its UUID to
        // GrantPermissionsActivity. The outcome comes back through mCiscoConnector.onUpdate.
        app.openconnect.VpnProfile profile = app.openconnect.core.ProfileManager.create(server);
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    private void connectIKEv2(String remote) {
        showConnecting();
        try {
            // The profile bundle is built from the stored credentials and the server address.
            Bundle b = Strongswan.createProfile(this,
                    SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""),
                    SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""), remote);

            // Until the strongSwan binding completes, the handle is null; throwing here turns that
            // case into the error dialog.
            if (mStrongSwanVPNService == null)
                throw new Exception("Unknown Service");

            // Progress and failure then arrive at mStrongSwanListener, which may retry through
            // onActivityResult.
            mStrongSwanVPNService.connect(b, true);

            showConnecting();
        } catch (Exception e) {
            dismissConnecting();
            DialogTools.showError(this, "Internal Error !", true);
        }
    }

    private void connectStunnel(String server, int port) {
        showConnecting();

        // The proxy service takes its command, mode, remote endpoint and local credentials as
        // intent extras. Its result returns through onProxyVPNServiceMessage via the callback
        // registered on bind.
        Intent startService = new Intent(this, ProxyVPNService.class);
        startService.putExtra("EVENT_KEY", "CONNECT");
        startService.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        startService.putExtra("REMOTE_SERVER", server);
        startService.putExtra("REMOTE_PORT", port);
        startService.putExtra("LOCAL_USERNAME",
                SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));

        startService.putExtra("LOCAL_PASSWORD",
                SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));

        showConnecting();
        startService(startService);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined consent (any result other than OK) ends the flow silently; direct calls from
        // this class pass null data.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == VPN_REQUEST)
            connectVPN(mServiceToConnect, mServerToConnect);
    }

    //region Service Bindings
    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder implements the internal OpenVPN interface directly, so it is cast rather
            // than unwrapped.
            mOpenVPNService = (IOpenVPNServiceInternal) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mOpenVPNService = null;
        }
    };

    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // ProxyVPNService returns an in-process LocalBinder, so the service object itself can
            // be used and given this activity as its callback.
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

    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {

            //region :: Logging
            Log.d("Strongswan", String.format("%s:%s",
                    mStrongSwanVPNService.getState().toString(),
                    mStrongSwanVPNService.getErrorState().toString()));

            // This logging dereferences the profile, so it expects a profile to be loaded whenever
            // the state changes.
            Log.d("Strongswan", mStrongSwanVPNService.getProfile().getUUID().toString());
            //endregion

            if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTED
                    && mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                // The listener removes itself before leaving, so later state changes do not reach
                // this finishing activity.
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
                ShowConnectedActivity();
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTING) {
                mInitiated = true;
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.DISABLED && !mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR) && mInitiated
                    && getLastService().toLowerCase().equals("ikev2")) {
                stopVPN();
                if (!mRetried) {
                    mRetried = true;
                    onActivityResult(VPN_REQUEST, RESULT_OK, null);
                } else {
                    dismissConnecting();
                    DialogTools.showError(MainActivity.this, "Unable to connect to the selected server", true);
                }
            }
        }
    };

    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            // If the service is already connected on bind, the app goes straight to
            // ConnectedActivity. The listener is registered on every bind and removed in onDestroy
            // or after a success.
            if (mStrongSwanVPNService != null) {
                if (mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED))
                    ShowConnectedActivity();

                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };
    //endregion

    void showConnecting() {
        // The dialog is built once and can be cancelled with Back, which runs
        // onCancelledConnection and stops every backend.
        if (mConnectingDialog == null) {
            mConnectingDialog = new ProgressDialog(MainActivity.this, R.style.VPNApplicationProgressDialog);
            mConnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectingDialog.setCancelable(true);
            mConnectingDialog.setOnCancelListener(onCancelledConnection());
            mConnectingDialog.setMessage("Connecting To Service...");
        }

        // Showing a dialog on a finishing activity is skipped to avoid attaching it to a window
        // that is going away.
        if (!isFinishing())
            mConnectingDialog.show();
    }

    void dismissConnecting() {
        // Does nothing when no dialog was ever created or the activity is finishing.
        if (mConnectingDialog != null && !isFinishing())
            mConnectingDialog.dismiss();
    }

}
