/*
 * Installs three labelled packages, opens the per-app screen from the drawer and checks that it
 * lists them by name, that ticks and the check-all and uncheck-all menu items are saved to the
 * allowed-apps preference, and that the Stunnel and IKEv2 connections receive the chosen packages.
 * A row index found once is reused after re-layout and reopening, which holds because rows are
 * laid out top-down in a stable order.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.rensavio.Activities.ConnectedActivity;
import com.rensavio.Activities.MainActivity;
import com.rensavio.Activities.PerAppActivity;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.strongswan.android.logic.VpnStateService;

public class PerAppTest extends AppTest {
    @Before
    public void installApps() {
        // Labels are mixed in case and out of order; each package name is org. plus the
        // lower-cased label, so Alpha becomes org.alpha.
        for (String label : new String[]{"zebra", "Alpha", "beta"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "org." + label.toLowerCase();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = label;
            shadowOf(host.app.getPackageManager()).installPackage(info);
        }
    }

    private RecyclerView openPerApp(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_per_app_settings, 0);
        PerAppActivity perApp = (PerAppActivity) host.follow();
        RecyclerView apps = perApp.findViewById(R.id.recycler_apps);
        // The adapter is set only once the installed apps are loaded, so the helper pumps until it
        // appears before laying out.
        host.waitFor("the installed apps", () -> apps.getAdapter() != null);
        return layout(apps);
    }

    /**
     * Without a measure and layout pass the RecyclerView has no child views, and getChildCount
     * returns 0; the 4000-pixel height leaves room for every row here, so child i matches adapter
     * position i.
     */
    private static RecyclerView layout(RecyclerView apps) {
        apps.measure(0, 0);
        apps.layout(0, 0, 480, 4000);
        return apps;
    }

    private static List<String> rows(RecyclerView apps, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < apps.getChildCount(); i++) {
            TextView view = apps.getChildAt(i).findViewById(id);
            // CheckBox extends TextView, so the same lookup serves both ids; checkboxes yield
            // "true" or "false".
            texts.add(id == R.id.chkApp ? String.valueOf(((CheckBox) view).isChecked()) : view.getText().toString());
        }
        return texts;
    }

    private Set<String> kept() {
        return SharedPreferenceHelper.getAllowedApps(host.app);
    }

    @Test
    public void listsInstalledAppsByName() {
        List<String> names = rows(openPerApp(startLoggedIn()), R.id.txtAppName);
        // Drops every other installed package, for example the app itself, while keeping the
        // listed order.
        names.retainAll(List.of("zebra", "Alpha", "beta"));
        assertEquals(List.of("Alpha", "beta", "zebra"), names);
    }

    @Test
    public void tickCheckAllAndUncheckAllAreKept() {
        MainActivity main = startLoggedIn();
        RecyclerView apps = openPerApp(main);
        int beta = rows(apps, R.id.txtAppName).indexOf("beta");
        // Clicking a row toggles it; only that package is saved.
        apps.getChildAt(beta).performClick();
        assertEquals(Set.of("org.beta"), kept());
        shadowOf(host.current.get()).clickMenuItem(R.id.nav_checkall);
        assertTrue(kept().containsAll(Set.of("org.alpha", "org.beta", "org.zebra")));
        shadowOf(host.current.get()).clickMenuItem(R.id.nav_uncheckall);
        assertTrue(kept().isEmpty());

        // The menu actions rebind the rows, so the list is laid out again before beta is ticked a
        // second time.
        layout(apps).getChildAt(beta).performClick();
        host.current.get().finish();
        // Finishing the per-app screen and pumping brings the main screen back, as AndroidHost
        // does when nothing new was started.
        host.pump();
        // The reopened list must show beta ticked, read back from preferences.
        assertEquals("true", rows(openPerApp(main), R.id.chkApp).get(beta));
    }

    @Test
    public void connectionsCarryTheCheckedApps() throws Exception {
        try (ServerSocket server = listen()) {
            // Points the panel's Stunnel and IKEv2 servers at the local socket, so each connect
            // attempt reaches a live port.
            server("Stunnel").put("Port", server.getLocalPort());
            server("IKEv2").put("Address", "localhost:" + server.getLocalPort());
            MainActivity main = startLoggedIn();
            RecyclerView apps = openPerApp(main);
            apps.getChildAt(rows(apps, R.id.txtAppName).indexOf("Alpha")).performClick();
            host.current.get().finish();
            host.pump();
            connect(main, "Stunnel");
            ConnectedActivity connected = connected();
            // The tun2socks settings carry the allowed package as its name.
            assertEquals("org.alpha", engine("tun2socks").get("allowed_apps"));
            click(connected, R.id.btnDisconnect);

            MainActivity again = (MainActivity) host.follow();
            // The reopened main screen starts a battery-optimisation request first; taking it off
            // the queue keeps it from being mistaken for a later screen.
            host.started(); // its battery-optimisation request
            connect(again, "IKEv2");
            connected();
            // The IKEv2 profile gets the same package, as a list.
            assertEquals(List.of("org.alpha"), host.service(VpnStateService.class).getProfile().mSelectedApps);
        }
    }
}
