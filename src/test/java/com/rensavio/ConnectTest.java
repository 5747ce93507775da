/*
 * End-to-end tests of each VPN kind the main screen offers. A local ServerSocket plays the remote
 * server, and the panel's data is edited before connecting so it points there. Each test then
 * checks the connected screen, the settings each engine or library received, and the return to
 * MainActivity once the server closes the socket. Failure cases point at a port where nothing
 * listens and expect the matching dialog and no new activity.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import app.openconnect.core.OpenVpnService;

import com.rensavio.Activities.ConnectedActivity;
import com.rensavio.Activities.MainActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;


import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;

public class ConnectTest extends AppTest {

    /**
     * True while any shown ProgressDialog is still on screen, which these tests take as the
     * connecting dialog.
     */
    private static boolean connecting() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    private JSONObject profiles() throws Exception {
        return host.panel.data.getJSONObject("Profiles");
    }

    @Test
    public void stunnelConnectsShowsTheConnectionAndReturnsWhenItDrops() throws Exception {
        try (ServerSocket server = listen()) {
            // The first Stunnel server is pointed at the local listener; the engine check below
            // shows the app joins "localhost:" with that port.
            server("Stunnel").put("Port", server.getLocalPort());
            connect(startLoggedIn(), "Stunnel");
            ConnectedActivity connected = connected();
            assertEquals("Stunnel", text(connected, R.id.txtCurrentService));
            assertEquals("London Stunnel", text(connected, R.id.txtCurrentServer));
            assertEquals("United Kingdom", text(connected, R.id.txtCurrentCountry));
            // Read right after connecting, so only the last seconds digit may be nonzero.
            assertTrue(text(connected, R.id.txtDuration).matches("00:00:0\\d"));
            assertEquals("localhost:" + server.getLocalPort(), engine("stunnel").get("connect"));
            // tun2socks holding the stored username shows the client came up and tun2socks was
            // started after it.
            assertEquals("alice", engine("tun2socks").get("username"));

            // Accepting and then closing the connection ends the tunnel; the app must go back to
            // MainActivity and stop tun2socks.
            server.accept().close();
            assertTrue(host.follow() instanceof MainActivity);
            assertNull(engine("tun2socks"));
        }
    }

    @Test
    public void unreachableStunnelServerIsReported() throws Exception {
        // closedPort's socket is already closed, so the connection is refused.
        server("Stunnel").put("Port", closedPort());
        connect(startLoggedIn(), "Stunnel");
        waitForDialog("Unable to establish VPN connection");
        assertFalse(host.anyActivityStarted());
    }

    @Test
    public void shadowsocksrGetsEveryServerSettingAndReturnsWhenItDrops() throws Exception {
        try (ServerSocket server = listen()) {
            server("VPNLike Plus").put("Port", server.getLocalPort());
            connect(startLoggedIn(), "VPNLike Plus");
            connected();
            Map<String, String> ssr = engine("ssr-local");
            assertEquals("localhost", ssr.get("server"));
            assertEquals(String.valueOf(server.getLocalPort()), ssr.get("server_port"));
            assertEquals("aes-256-cfb", ssr.get("method"));
            assertEquals("ssr-secret", ssr.get("password"));
            assertEquals("auth_sha1_v4", ssr.get("protocol"));
            assertEquals("http_simple", ssr.get("obfs"));
            // Empty server parameters arrive as empty strings, not null.
            assertEquals("", ssr.get("obfs_param"));
            assertEquals("", ssr.get("protocol_param"));

            server.accept().close();
            assertTrue(host.follow() instanceof MainActivity);
        }
    }

    @Test
    public void openVpnStartsTheDownloadedProfileAndReturnsWhenItDrops() throws Exception {
        try (ServerSocket server = listen()) {
            profiles().put("/profiles/frankfurt1.ovpn", "client\ndev tun\nproto tcp\nremote localhost " + server.getLocalPort() + "\n");
            // With only org.alpha allowed, the profile must list it and keep
            // mAllowedAppsVpnAreDisallowed false.
            SharedPreferenceHelper.setAllowedApps(host.app, Set.of("org.alpha"));
            connect(startLoggedIn(), "OpenVPN");
            assertEquals("Frankfurt 1", text(connected(), R.id.txtCurrentServer));
            VpnProfile profile = ProfileManager.getLastConnectedVpn();
            assertEquals("alice", profile.mUsername);
            assertEquals("alice-pass", profile.mPassword);
            assertEquals(Set.of("org.alpha"), profile.mAllowedAppsVpn);
            assertFalse(profile.mAllowedAppsVpnAreDisallowed);
            server.accept().close();
            assertTrue(host.follow() instanceof MainActivity);
        }
    }

    @Test
    public void openVpnDownloadParseAndServerFailuresAreReported() throws Exception {
        MainActivity main = startLoggedIn();
        // Three failures in a row on one main screen: a profile missing from the panel, then one
        // with no remote, then a remote with nothing listening.
        profiles().remove("/profiles/frankfurt1.ovpn");
        connect(main, "OpenVPN");
        waitForDialog("Unable to retrieve vpn profile");
        // After a download failure the connecting dialog must be gone, not just covered by the
        // error dialog.
        assertFalse(connecting());

        profiles().put("/profiles/frankfurt1.ovpn", "client\ndev tun\nproto tcp\n");
        connect(main, "OpenVPN");
        waitForDialog("Unable to parse vpn profile");

        profiles().put("/profiles/frankfurt1.ovpn", "client\nremote localhost " + closedPort() + " tcp\n");
        connect(main, "OpenVPN");
        // Here the test waits only for the connecting dialog to close, then checks that no
        // activity started.
        host.waitFor("the connecting dialog to close", () -> !connecting());
        assertFalse(host.anyActivityStarted());
    }

    @Test
    public void ciscoConnectsThroughGrantPermissionsAndDisconnects() throws Exception {
        try (ServerSocket server = listen()) {
            server("Cisco").put("Address", "localhost:" + server.getLocalPort());
            connect(startLoggedIn(), "Cisco");
            // Cisco needs a second VPN consent, on the activity that follows Connect, before it
            // connects.
            host.grantVpn(host.follow());
            ConnectedActivity connected = connected();
            assertEquals("Frankfurt Cisco", text(connected, R.id.txtCurrentServer));
            click(connected, R.id.btnDisconnect);
            assertTrue(host.follow() instanceof MainActivity);
            assertEquals(OpenVpnService.DISCONNECTED, host.service(OpenVpnService.class).getConnectionState());
        }
    }

    @Test
    public void ciscoFailureIsReported() throws Exception {
        server("Cisco").put("Address", "localhost:" + closedPort());
        connect(startLoggedIn(), "Cisco");
        host.grantVpn(host.follow());
        waitForDialog("Unable to connect to the selected server");
    }

    @Test
    public void ikev2HandsTheProfileToStrongswanAndDisconnects() throws Exception {
        try (ServerSocket server = listen()) {
            server("IKEv2").put("Address", "localhost:" + server.getLocalPort());
            connect(startLoggedIn(), "IKEv2");
            ConnectedActivity connected = connected();
            VpnStateService strongswan = host.service(VpnStateService.class);
            // Strongswan must get the Address field whole, port included, as its gateway.
            assertEquals("localhost:" + server.getLocalPort(), strongswan.getProfile().mGateway);
            assertEquals("alice", strongswan.getProfile().mUsername);
            assertEquals("alice-pass", strongswan.getProfile().mPassword);
            assertEquals("ikev2-eap", strongswan.getProfile().mVpnType);
            click(connected, R.id.btnDisconnect);
            assertTrue(host.follow() instanceof MainActivity);
            assertEquals(VpnStateService.State.DISABLED, strongswan.getState());
        }
    }

    @Test
    public void connectedScreenLeftWithBackIsNotCalledWhenIkev2DropsLater() throws Exception {
        try (ServerSocket server = listen()) {
            server("IKEv2").put("Address", "localhost:" + server.getLocalPort());
            connect(startLoggedIn(), "IKEv2");
            // Back leaves the connected screen while the tunnel stays up; a later drop must not
            // open any activity.
            connected().onBackPressed();
            host.pump();
            VpnStateService strongswan = host.service(VpnStateService.class);
            assertEquals(VpnStateService.State.CONNECTED, strongswan.getState());
            server.accept().close();
            host.waitFor("the tunnel to drop", () -> strongswan.getState() == VpnStateService.State.DISABLED);
            assertFalse(host.anyActivityStarted());
        }
    }

    @Test
    public void ikev2FailureIsRetriedOnceAndThenReported() throws Exception {
        server("IKEv2").put("Address", "localhost:" + closedPort());
        MainActivity main = startLoggedIn();
        VpnStateService strongswan = host.service(VpnStateService.class);
        Set<Object> attempts = new HashSet<>();
        // Each listener call records the current profile's UUID, and createProfile makes a new
        // random one per profile, so two distinct UUIDs mean two profiles were tried.
        strongswan.registerListener(() -> attempts.add(strongswan.getProfile().getUUID()));
        connect(main, "IKEv2");
        waitForDialog("Unable to connect to the selected server");
        assertEquals(2, attempts.size());
        assertFalse(connecting());
    }
}
