package com.rensavio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensavio.Activities.ConnectedActivity;
import com.rensavio.Activities.MainActivity;

import engine.NativeEngine;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs the app from its start on the Android host stand-in, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AndroidHost host;

    @Before
    public void startHost() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void closeHost() {
        host.close();
    }

    /** from the app's start with stored good credentials to the main screen */
    protected MainActivity startLoggedIn() {
        SharedPreferenceHelper.setLoggedIn(host.app, "alice", "alice-pass");
        host.launch();
        MainActivity main = (MainActivity) host.follow();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, host.started().getAction());
        return main;
    }

    protected JSONObject settings() throws Exception {
        return host.panel.data.getJSONObject("Settings");
    }

    /** the first server of a service in the panel's data */
    protected JSONObject server(String service) throws Exception {
        JSONObject countries = host.panel.data.getJSONObject("Services").getJSONObject(service);
        return countries.getJSONArray(countries.keys().next()).getJSONObject(0);
    }

    /** a local server that accepts connections */
    protected static ServerSocket listen() throws Exception {
        return new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }

    /** a local port where nothing listens */
    protected static int closedPort() throws Exception {
        try (ServerSocket socket = listen()) {
            return socket.getLocalPort();
        }
    }

    protected void waitForDialog(String message) {
        host.waitFor("dialog " + message, () -> message.equals(AndroidHost.dialogMessage()));
    }

    protected void assertOpensUrl(String url) {
        Intent intent = host.started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** chooses the service on the main screen, presses Connect and grants the VPN consent */
    protected void connect(MainActivity main, String service) {
        choose(main, R.id.spnServices, service);
        click(main, R.id.btnDisconnect);
        host.grantVpn(main);
    }

    protected ConnectedActivity connected() {
        return (ConnectedActivity) host.follow();
    }

    /** the settings of the running native engine of that name, or null */
    protected static Map<String, String> engine(String name) {
        for (NativeEngine engine : NativeEngine.RUNNING)
            if (engine.name.equals(name))
                return engine.settings;
        return null;
    }

    protected void choose(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item))
                spinner.setSelection(i);
        host.pump();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        host.pump();
    }
}
