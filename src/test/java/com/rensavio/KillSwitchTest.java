/*
 * Tests the kill switch from the main screen's menu item through NetworkMonitor and
 * BlackholeService. SHOULD_ENABLE_KS holds the user's choice. KS_IS_ENABLED is set when the
 * watched VPN network is lost, and Disconnect must clear it again.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.rensavio.Activities.ConnectedActivity;
import com.rensavio.Activities.MainActivity;
import com.rensavio.Services.BlackholeService;

import engine.NativeEngine;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

public class KillSwitchTest extends AppTest {
    /**
     * Reads a boolean preference, false when it was never set.
     */
    private boolean enabled(String key) {
        return SharedPreferenceHelper.getSharedPreferenceBoolean(host.app, key, false);
    }

    private AlertDialog openKillSwitchItem(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_killswitch, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void killSwitchItemShowsItsStateAndSetsTheChoice() {
        MainActivity main = startLoggedIn();
        AlertDialog dialog = openKillSwitchItem(main);
        // The title differs with the stored choice; the positive button stores true and the
        // negative false.
        assertEquals("وضعیت غیر فعال", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(enabled(SharedPreferenceHelper.SHOULD_ENABLE_KS));

        dialog = openKillSwitchItem(main);
        assertEquals("وضعیت فعال", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertFalse(enabled(SharedPreferenceHelper.SHOULD_ENABLE_KS));
    }

    private ConnectedActivity connectStunnel(ServerSocket server) throws Exception {
        server("Stunnel").put("Port", server.getLocalPort());
        connect(startLoggedIn(), "Stunnel");
        return connected();
    }

    @Test
    public void droppedVpnIsBlockedUntilDisconnect() throws Exception {
        // The choice is stored before connecting, so the connect registers a watcher.
        SharedPreferenceHelper.setSharedPreferenceBoolean(host.app, SharedPreferenceHelper.SHOULD_ENABLE_KS, true);
        try (ServerSocket server = listen()) {
            ConnectedActivity connected = connectStunnel(server);
            ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Every registered callback is told a network was lost, as when the tunnel drops;
            // NetworkMonitor's onLost then starts the blackhole.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
                callback.onLost(ShadowNetwork.newInstance(100));
            host.pump();
            assertTrue(host.isRunning(BlackholeService.class));
            assertTrue(enabled(SharedPreferenceHelper.KS_IS_ENABLED));

            // Disconnect must undo all of it: stop the blackhole, clear KS_IS_ENABLED, unregister
            // the watcher and end every native engine.
            click(connected, R.id.btnDisconnect);
            assertTrue(host.follow() instanceof MainActivity);
            assertFalse(host.isRunning(BlackholeService.class));
            assertFalse(enabled(SharedPreferenceHelper.KS_IS_ENABLED));
            assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
            assertTrue(NativeEngine.RUNNING.isEmpty());
        }
    }

    @Test
    public void withKillSwitchOffNothingWatches() throws Exception {
        try (ServerSocket server = listen()) {
            connectStunnel(server);
            ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With SHOULD_ENABLE_KS never set, connecting must register no network callback.
            assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        }
    }
}
